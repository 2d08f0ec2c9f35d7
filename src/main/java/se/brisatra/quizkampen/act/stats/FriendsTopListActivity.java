/*
 * Shows the friends leaderboard for a game mode passed in the intent. loadContent first collects
 * friend ids: for a Facebook-connected user it asks the Graph API for the user's friends and sends
 * their numeric ids to the server, otherwise it sends an empty id list. Either way the server
 * reply is parsed with the rating key for the mode and passed to the base class, which reveals the
 * list. Rows are drawn by an inner adapter that replaces the base adapter, reuses row views
 * through a holder and, for one product, opens a user dialog when an avatar is tapped.
 */
package se.brisatra.quizkampen.act.stats;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import se.brisatra.quizkampen.act.game.AddFriendLinearLayout;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.callback.QkErrorDialogAgnosticErrorTriggersDialogCallback;
import se.brisatra.quizkampen.connection.client.QkApiWrapper;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.dialogs.custom.CustomDialog;
import se.brisatra.quizkampen.helpers.DpHelper;
import se.brisatra.quizkampen.helpers.FbEventsHelper;
import se.brisatra.quizkampen.helpers.ProductHelper;
import se.brisatra.quizkampen.helpers.ViewHelper;
import se.brisatra.quizkampen.helpers.facebook.FacebookLoggerDelegateProvider;
import se.brisatra.quizkampen.models.User;
import se.brisatra.quizkampen.views.AvatarFactory;
import se.brisatra.quizkampen.views.CustomFontTextView;

public class FriendsTopListActivity extends AbstractTopListActivity {
    
    // Constants
    private static final String KEY_RATING_LIFELINES = "rating_lifelines";
    private static final String KEY_RATING = "rating";

    // Members
    private int mode;
    private String keyRating;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Read before super.onCreate, because the base onCreate calls getHeaderTitle and
        // loadContent, which both use mode. The intent must carry extras; getInt gives 0 when the
        // key is absent.
        mode = getIntent().getExtras().getInt("NEW_GAME_MODE");

        super.onCreate(savedInstanceState);

        // Logs a leaderboard event whose parameter names the friends leaderboard variant for this
        // mode.
        FbEventsHelper.LeaderboardValues mType = (mode == 1)
                ? FbEventsHelper.LeaderboardValues.FRIENDS_TACTICAL : FbEventsHelper.LeaderboardValues.FRIENDS;
        Bundle params = new Bundle();
        params.putString(mType.getParamName(), mType.getType());
        FacebookLoggerDelegateProvider.newLogger(this).logEvent("game_leaderboard", params);

        keyRating = (mode == 1) ? KEY_RATING_LIFELINES : KEY_RATING;

        // Replaces the adapter the base onCreate attached, so rows use the friends layout below;
        // updateListView reaches this instance through the shared field.
        topListAdapter = new FriendsTopListAdapter(this);
        listView.setAdapter(topListAdapter);
        
    }

    protected String getHeaderTitle() {
        return (mode == 1) ? getResources().getString(R.string.stats_tactic) : getResources().getString(R.string.stats_rating);
    }

    protected String getSubHeaderTitle() {
    	return getString(R.string.monthly_quiz_friends_leaderboard);
    }

    protected void loadContent() {
        DatabaseHandler db = new DatabaseHandler(this);
        // The user id comes from the intent and defaults to 0 when absent.
        User user = db.getUser(getIntent().getLongExtra(DatabaseHandler.KEY_USER_ID, 0));

        // First get friends: either fb or qk users
        if (user.isConnectedToFacebook()) {

            // Get facebook information
            GraphRequest request = GraphRequest.newMyFriendsRequest(AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONArrayCallback() {
                @Override
                public void onCompleted(JSONArray facebookFriends, GraphResponse response) {

                    // A null array is treated as no friends, so the server request is still sent.
                    if (facebookFriends == null) {
                        facebookFriends = new JSONArray();
                    }

                    List<Long> friendsIds = new ArrayList<Long>();
                    for (int i = 0; i < facebookFriends.length(); i++) {
                        // Facebook ids arrive as strings and are parsed to longs; an entry without
                        // a numeric id makes parseLong throw.
                        friendsIds.add(Long.parseLong(facebookFriends.optJSONObject(i).optString("id")));
                    }
                    QkApiWrapper.getInstance(FriendsTopListActivity.this).getTopListFriends(mode, friendsIds)
                            .enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(FriendsTopListActivity.this) {
                        @Override
                        protected void onApiSuccess(JSONObject result) {
                            // The list is revealed before it is filled; the reply is parsed using
                            // keyRating for this mode.
                            initGUI();
                            updateListView(QkApiWrapper.getInstance(FriendsTopListActivity.this).handleTopListRequest(result, keyRating));
                        }
                    });

                }
            });
            // Runs the Graph request asynchronously; its callback then starts the server call, so
            // the two requests happen in sequence.
            request.executeAsync();

        } else {
            // Without Facebook, the server is asked with an empty id list.
            QkApiWrapper.getInstance(this).getTopListFriends(mode, new ArrayList<Long>())
                    .enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(this) {
                @Override
                protected void onApiSuccess(JSONObject result) {
                    initGUI();
                    updateListView(QkApiWrapper.getInstance(FriendsTopListActivity.this).handleTopListRequest(result, keyRating));
                }
            });
        }
    }

    private class FriendsTopListAdapter extends TopListAdapter {

        /**
         * Holder for the row currently being bound; it is a field shared by all getView calls, so
         * it is only valid within one call.
         */
        private TopListViewHolder viewHolder;

        public FriendsTopListAdapter(Activity activity) {
            super(activity);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            View v = convertView;

            // A new row is inflated and its holder built only when there is no recycled view;
            // recycled rows reuse the holder stored in their tag.
            if (v == null) {
                // 3 dp of vertical padding, converted to pixels for this screen.
                int verticalPadding = DpHelper.asIntPixels(3, FriendsTopListActivity.this);
                LayoutInflater vi = FriendsTopListActivity.this.getLayoutInflater();
                v = vi.inflate(R.layout.top_list_users_row, null);
                v.setPadding(v.getPaddingLeft(), verticalPadding, v.getPaddingRight(), verticalPadding);

                ViewHelper.removeFromParent(v.findViewById(R.id.stupid_ass_filler));
                ViewHelper.removeFromParent(v.findViewById(R.id.stupid_ass_filler_2));

                CustomFontTextView ranking = (CustomFontTextView) v.findViewById(R.id.posText);
                CustomFontTextView name = (CustomFontTextView) v.findViewById(R.id.usernameText);
                CustomFontTextView tagLine = (CustomFontTextView) v.findViewById(R.id.taglineText);
                CustomFontTextView rating = (CustomFontTextView) v.findViewById(R.id.scoreText);
                ImageView avatar = (ImageView) v.findViewById(R.id.avatarImage);
                LinearLayout cell = (LinearLayout) v.findViewById(R.id.toplistCell);

                viewHolder = new TopListViewHolder();
                viewHolder.positionTextView = ranking;
                viewHolder.nameTextView = name;
                viewHolder.tagLineView = tagLine;
                viewHolder.rating = rating;
                viewHolder.avatar = avatar;
                viewHolder.cell = cell;

                // Measuring with unspecified specs gives the avatar a size before its first
                // layout.
                viewHolder.avatar.measure(0, 0);

                // Outside product 2 the tag line is hidden, or the sub text view is removed when
                // the layout has no tag line view.
                if (ProductHelper.getProduct(v.getContext()) != 2) {
                    if (viewHolder.tagLineView != null) {
                        viewHolder.tagLineView.setVisibility(View.GONE);
                    } else {
                        ViewHelper.removeFromParent(v.findViewById(R.id.usernameSubText));
                    }
                }

            } else {
                viewHolder = (TopListViewHolder) convertView.getTag();
            }

            TopListItem item = listItems.get(position);

            AvatarFactory.setAvatarForUser(FriendsTopListActivity.this, viewHolder.avatar, item.getOpponent(), false, null);
            viewHolder.nameTextView.setText(item.getOpponent().getName());

            // For product 2 the tag line is shown only when non-empty, at two thirds of the name
            // size: a 30 px name gives a 20 px tag line.
            if (ProductHelper.getProduct(v.getContext()) == 2) {

                if (!TextUtils.isEmpty(item.getOpponent().getTagLine())) {
                    viewHolder.tagLineView.setVisibility(View.VISIBLE);
                    viewHolder.tagLineView.setText(item.getOpponent().getTagLine());
                    viewHolder.tagLineView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (viewHolder.nameTextView.getTextSize() / 1.5));
                } else {
                    viewHolder.tagLineView.setVisibility(View.GONE);
                    viewHolder.tagLineView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (viewHolder.nameTextView.getTextSize() / 1.5));
                }

            }

            // Rank is the 1-based position, so adapter position 0 shows 1.
            viewHolder.positionTextView.setText("" + (position + 1));
            viewHolder.rating.setText(item.getValue());

            final Context avatarContext = viewHolder.avatar.getContext();

            // Avatar taps open a user dialog only for this product; the click reads the item at
            // this position when it happens.
            if (ProductHelper.getProduct(avatarContext) == ProductHelper.PRODUCT_QUIZKAMPEN_ENTERPRISE) {

                viewHolder.avatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        final AddFriendLinearLayout addFriendLayout = new AddFriendLinearLayout(avatarContext, listItems.get(position).getOpponent());
                        final CustomDialog addFriendCustomDialog = new CustomDialog.Builder(avatarContext)
                                .withTitle(avatarContext.getText(R.string.user_details).toString().toUpperCase(Locale.ENGLISH))
                                .withBody(addFriendLayout)
                                .setCancelable(true)
                                .build();

                        // The dialog closes itself once the add friend action inside it finishes.
                        addFriendLayout.setOnActionFinishListener(new AddFriendLinearLayout.ActionFinishListener() {

                            @Override
                            public void addFriendButtonActionFinish() {
                                addFriendCustomDialog.dismiss(false);
                            }
                        });
                        addFriendCustomDialog.show();
                    }
                });
            }

            // Styling by position is left to the base adapter.
            setCellBackground(position, viewHolder);

            // Stores the holder so a recycled row skips inflation next time.
            v.setTag(viewHolder);
            return v;
        }

    }

}
