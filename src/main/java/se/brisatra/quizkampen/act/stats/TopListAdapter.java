/*
 * Binds a list of TopListItem entries to leaderboard rows. Rows are recycled through a
 * TopListViewHolder kept as the view tag, and each bind sets avatar, name, 1-based rank and the
 * item's value string. The tagline row is shown only for product 2 when the user has one. For the
 * enterprise product a tap on the avatar opens a user-details dialog. Row backgrounds are rounded
 * at the top for the first row and at the bottom for the last. refreshTopList swaps the whole list
 * and triggers a redraw.
 */
package se.brisatra.quizkampen.act.stats;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import se.brisatra.quizkampen.act.game.AddFriendLinearLayout;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.dialogs.custom.CustomDialog;
import se.brisatra.quizkampen.helpers.ProductHelper;
import se.brisatra.quizkampen.helpers.ViewHelper;
import se.brisatra.quizkampen.models.User;
import se.brisatra.quizkampen.views.AvatarFactory;
import se.brisatra.quizkampen.views.CustomFontTextView;

public class TopListAdapter extends BaseAdapter {

    // Class layout variables
    private Activity activity;
    private LayoutInflater inflater = null;
    /**
     * Shared across getView calls and overwritten on each one, so it only holds the holder of the
     * row being bound.
     */
    private TopListViewHolder viewHolder;

    /**
     * Starts empty, so getCount is 0 until refreshTopList supplies data.
     */
    protected List<TopListItem> listItems;

    // Class constructor
    public TopListAdapter(Activity activity) {
        this.activity = activity;
        inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        listItems = new ArrayList<TopListItem>();
    }

    public int getCount() {
        return listItems.size();
    }

    /**
     * Returns the index itself rather than a TopListItem, so row data must be read from listItems.
     */
    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {

        View vi = convertView;


        // New rows are inflated without a parent and get a fresh holder; recycled rows reuse the
        // holder stored by setTag at the end of the previous bind.
        if (convertView == null) {
            vi = inflater.inflate(R.layout.top_list_users_row, null);

            // Setup the easy access view holder
            CustomFontTextView posText = (CustomFontTextView) vi.findViewById(R.id.posText);
            CustomFontTextView usernameText = (CustomFontTextView) vi.findViewById(R.id.usernameText);
            CustomFontTextView taglineText = (CustomFontTextView) vi.findViewById(R.id.taglineText);

            CustomFontTextView scoreText = (CustomFontTextView) vi.findViewById(R.id.scoreText);
            ImageView avatarImage = (ImageView) vi.findViewById(R.id.avatarImage);
            LinearLayout cell = (LinearLayout) vi.findViewById(R.id.toplistCell);


            viewHolder = new TopListViewHolder();
            viewHolder.positionTextView = posText;
            viewHolder.nameTextView = usernameText;
            viewHolder.tagLineView = taglineText;
            viewHolder.rating = scoreText;
            viewHolder.avatar = avatarImage;
            viewHolder.cell = cell;
            viewHolder.avatar.measure(0, 0);


            // Outside product 2 the tagline view is hidden when the layout has one. If it has
            // none, and this is exactly TopListAdapter rather than a subclass, usernameSubText is
            // removed instead.
            if (ProductHelper.getProduct(vi.getContext()) != 2 && viewHolder.tagLineView != null) {
                viewHolder.tagLineView.setVisibility(View.GONE);
            } else if (ProductHelper.getProduct(vi.getContext()) != 2 && getClass().getCanonicalName().equals(TopListAdapter.class.getCanonicalName())) {
                ViewHelper.removeFromParent(vi.findViewById(R.id.usernameSubText));
            }
        } else {
            viewHolder = (TopListViewHolder) convertView.getTag();
        }

        // Get user specific details
        TopListItem item = listItems.get(position);

        // Set the username and picture
        AvatarFactory.setAvatarForUser(activity, viewHolder.avatar, item.getOpponent(), false, null);
        viewHolder.nameTextView.setText(item.getOpponent().getName());

        // Set tag line to textbox for opponent if one exists
        if (ProductHelper.getProduct(vi.getContext()) == 2 && !TextUtils.isEmpty(item.getOpponent().getTagLine())) {
            viewHolder.tagLineView.setVisibility(View.VISIBLE);
            viewHolder.tagLineView.setText(item.getOpponent().getTagLine());
            viewHolder.tagLineView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (viewHolder.nameTextView.getTextSize() / 1.5));
        } else if (ProductHelper.getProduct(vi.getContext()) == 2) {
            viewHolder.tagLineView.setVisibility(View.GONE);
            viewHolder.tagLineView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (viewHolder.nameTextView.getTextSize() / 1.5));
        }

        // Set the position and score
        viewHolder.positionTextView.setText(position + 1 + "");
        viewHolder.rating.setText(item.getValue());

        final Context avatarContext = viewHolder.avatar.getContext();
        // The click listener is only attached for the enterprise product; it looks up the item by
        // the captured position when tapped.
        if (ProductHelper.getProduct(avatarContext) == ProductHelper.PRODUCT_QUIZKAMPEN_ENTERPRISE) {
            viewHolder.avatar.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    final User selectedFriend = listItems.get(position).getOpponent();
                    final AddFriendLinearLayout addFriendView = new AddFriendLinearLayout(avatarContext, selectedFriend);
                    final CustomDialog addFriendCustomDialog = new CustomDialog.Builder(avatarContext)
                            .withTitle(avatarContext.getText(R.string.user_details).toString().toUpperCase(Locale.ENGLISH))
                            .withBody(addFriendView)
                            .setCancelable(true)
                            .build();

                    // Finishing the add-friend action dismisses the dialog through dismiss(false).
                    addFriendView.setOnActionFinishListener(new AddFriendLinearLayout.ActionFinishListener() {

                        @Override
                        public void addFriendButtonActionFinish() {
                            addFriendCustomDialog.dismiss(false);
                        }
                    });

                    addFriendCustomDialog.show();
                }

            });
        }

        setCellBackground(position, viewHolder);
        // The tag is set on every bind so that a recycled row always yields its holder.
        vi.setTag(viewHolder);


        return vi;
    }

    /**
     * Refreshes the listView and puts the received list to the
     * AdapterView.
     *
     * @param listItems - The list you want to set as the list content.
     */
    public void refreshTopList(List<TopListItem> listItems) {
        // Keeps the caller's list object itself, so later changes to it appear on the next redraw.
        this.listItems = listItems;
        notifyDataSetChanged();
    }

    /**
     * Sets the background for a list cell.
     * If the cell is the first or the last element, it should be rounded
     * in the corresponding position.
     *
     * @param position
     * @param customFontTextView - View holder of the corresponding cell.
     */
    public void setCellBackground(int position, TopListViewHolder customFontTextView) {

        // Set the backgrounds for the the rounded corners look
        if (position == 0) {
            customFontTextView.setTopRoundBG();
        } else if (position == getCount() - 1) {
            customFontTextView.setBottomRoundBG();
        } else {
            customFontTextView.setNoneRoundBG();
        }

    }

}
