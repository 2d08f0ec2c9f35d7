/*
 * Shows a "challenge friends" dialog that users not linked to Facebook first see as a static
 * picture with a sign-in button, and that linked users see as a list of their friends who also
 * play. Tapping the picture or the button starts a login through FacebookHelper, which reports
 * back through the QkFacebookListener methods here. After a successful login the code either
 * checks that the account matches the stored one or registers the new id with the server, then
 * asks the helper for the friend list. friendListReceived then asks the server which friends are
 * players and refills the list that the adapter shares. One static instance is reused, and each
 * getInstance call rebinds it to the current activity and user and rebuilds its dialog.
 */
package se.brisatra.quizkampen.helpers.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.AccessToken;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import se.brisatra.quizkampen.act.newgame.FacebookFriend;
import se.brisatra.quizkampen.act.newgame.FacebookFriendType;
import se.brisatra.quizkampen.adapters.UserListAdapter;
import se.brisatra.quizkampen.adapters.UserListData;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.callback.QkErrorDialogAgnosticErrorTriggersDialogCallback;
import se.brisatra.quizkampen.connection.client.QkApiWrapper;
import se.brisatra.quizkampen.connection.common.QkGaeJsonHelper;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.dialogs.custom.CustomDialog;
import se.brisatra.quizkampen.facebook.AbstractFacebookHelper;
import se.brisatra.quizkampen.facebook.QkFacebookListener;
import se.brisatra.quizkampen.helpers.FbEventsHelper;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.helpers.ProductHelper;
import se.brisatra.quizkampen.helpers.QkHelper;
import se.brisatra.quizkampen.helpers.QkPermissionsHelper;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.models.User;
import se.brisatra.quizkampen.sound.SoundHandler;

/**
 * A dialog that is mock presented as the basic "find facebook friends" view; when/if pressed the
 * FB login will appear instead.
 */
public class FacebookOnLoginPopupDialog implements QkFacebookListener {

    /**
     * Marker for the layout selector ids below. CLASS retention keeps it out of runtime
     * reflection, and it lists no allowed values, so getLayoutFor still has to reject unknown ids
     * by throwing.
     */
    @Retention(RetentionPolicy.CLASS)
    @interface LayoutId {}

    /* default */ static final int LAYOUT_ID_BODY = 0;
    /* default */ static final int LAYOUT_ID_LIST_ITEM = 1;

    /**
     * Single shared instance that outlives any one activity; every field below is overwritten each
     * time getInstance rebinds it.
     */
    private static FacebookOnLoginPopupDialog instance;

    /**
     * Null until the first login attempt, and replaced by a new helper on every attempt;
     * onActivityResult and fetchFriendList check for null because of this.
     */
    private AbstractFacebookHelper mFacebookHelper;
    private AbstractFacebookLoggerDelegate mLogger;
    private QkSettingsHelper mSettingsHelper;
    private DatabaseHandler mDbHandler;
    private Activity mActivity;
    /**
     * Backing list handed to mUserListAdapter; it is changed in place and then the adapter is
     * notified, so the reference must not be swapped.
     */
    private List<UserListData> mFriendDataList;
    private UserListAdapter mUserListAdapter;

    private long mUserId;
    /**
     * Reloaded from the database after a Facebook id is registered, so that later
     * isConnectedToFacebook and getFacebookId checks see the new link.
     */
    private User mUser;

    private CustomDialog mDialog;
    private ListView mFacebookListView;
    private TextView mFacebookEmptyView;
    private ImageView mWall;
    /**
     * Both are kept so showInfo can put the dialog back into the signed-out picture after a
     * logout.
     */
    private View mSignInView;
    private View mRootView;

    private FacebookOnLoginPopupDialog() {
        // Hidden
    }

    /* default */ static FacebookOnLoginPopupDialog getInstance(@NonNull final Activity activity,
                                                                final long userId) {
        // Created lazily once; every call, the first included, then rebinds it, so callers always
        // get a dialog rebuilt for the latest activity and user.
        if (instance == null) {
            instance = new FacebookOnLoginPopupDialog();
        }
        instance.updateInstance(activity, userId);
        return instance;
    }

    /**
     * The order matters: the activity is needed by the helpers, the database handler must exist
     * before the user is loaded, and createBody reads mUser, so the dialog comes last.
     */
    private void updateInstance(@NonNull final Activity activity, final long userId) {
        mActivity = activity;
        initIOHelpers();
        setUserId(userId);
        initModel();
        initDialog();
    }

    /**
     * Settings are read through the database handler made on the line before, so that line must
     * stay first.
     */
    private void initIOHelpers() {
        mDbHandler = new DatabaseHandler(mActivity);
        mLogger = FacebookLoggerDelegateProvider.newLogger(mActivity);
        mSettingsHelper = mDbHandler.getSettings();
    }

    private void setUserId(final long userId) {
        mUserId = userId;
    }

    private void initModel() {
        mUser = mDbHandler.getUser(mUserId);
    }

    private void initDialog() {
        mDialog = createDialog();
    }

    /**
     * A new helper is made for each attempt with this object as its listener; the result comes
     * back via onActivityResult forwarding and then facebookLoginSucceeded, onCancel or
     * connectionError.
     */
    private void openFacebookConnection(@NonNull final Activity activity) {
        mFacebookHelper = new FacebookHelper(this);
        mFacebookHelper.login(activity);
    }

    public void showIfShould(@NonNull final Context context) {
        if (shouldShow(context)) {
            mDialog.show();
        }
    }

    /**
     * Only one product constant enables the dialog; for any other product showIfShould does
     * nothing, although the dialog was already built.
     */
    private boolean shouldShow(@NonNull final Context context) {
        return ProductHelper.getProduct(context) == ProductHelper.PRODUCT_PIXDUEL;
    }

    public void onActivityResult(final int requestCode,
                                 final int resultCode,
                                 @Nullable final Intent data) {
        // Before any login attempt there is no helper, so activity results are simply dropped.
        if (mFacebookHelper != null) {
            mFacebookHelper.onActivityResult(requestCode, resultCode, data);
        }
    }

    @NonNull
    private CustomDialog createDialog() {
        return new CustomDialog.Builder(mActivity)
                .withTitle(R.string.challenge_friends)
                .withBody(createBody())
                .setShowClose(true)
                .setCancelable(true)
                .setCloseListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Closing the dialog only logs an analytics event; the cancel path through
                        // the back key does not call this listener.
                        FbEventsHelper.facebookOnLoginPopupClosed(mLogger, mSettingsHelper);
                    }
                }, false)
                .build();
    }

    @NonNull
    private View createBody() {
        // The wrapper only supplies layout params for inflation; the layout is inflated with
        // attachToRoot false, so the returned root is not attached to it.
        ViewGroup wrapper = new FrameLayout(mActivity);
        wrapper.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        mRootView = mActivity.getLayoutInflater()
                .inflate(R.layout.fragment_dialog_facebook_on_login_popup, wrapper, false);

        mSignInView = mRootView.findViewById(R.id.sign_in);
        ViewGroup bodyParent = (ViewGroup) mRootView.findViewById(R.id.body_parent);
        // The body must be inflated before setUpMockedView runs, because that method uses mWall,
        // mFacebookEmptyView and mFacebookListView, which are set there.
        initializeBody(bodyParent);

        // Connected users go straight to the friend list, others see the mocked view
        if (!mUser.isConnectedToFacebook()) {
            setUpMockedView(mRootView);
        } else {
            // For linked users login starts while the dialog is being built, that is during
            // getInstance, before showIfShould decides whether to show anything.
            openFacebookConnection(mActivity);
        }

        return mRootView;
    }

    private void initializeBody(@NonNull final ViewGroup parent) {
        // With attachToRoot true, inflate returns parent itself, so body and parent are the same
        // view group and both lookups search the same tree.
        View body = mActivity.getLayoutInflater()
                .inflate(getLayoutFor(mActivity, LAYOUT_ID_BODY), parent, true);

        mWall = (ImageView) parent.findViewById(R.id.sign_in_touch_wall);
        // The wall image covers the list area in the signed-out state; tapping it starts a login
        // just as the sign-in button does.
        mWall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openFacebookConnection(mActivity);
            }
        });

        mFriendDataList = new ArrayList<>();
        mFacebookEmptyView = (TextView) body.findViewById(R.id.noResultText);
        mFacebookEmptyView.setText(R.string.search_no_fb_friends);
        mFacebookListView = (ListView) body.findViewById(R.id.basicList);
        // Each row uses the font-size-specific item layout, and clicks come back through the
        // listener below.
        mUserListAdapter = new FacebookPopupUserListAdapter(mActivity, mFriendDataList, new UserListAdapter.OnUserListClickListener() {
            @Override
            public void onUserListClick(UserListData userData) {
                SoundHandler.getInstance(mActivity).playSound(mActivity, SoundHandler.SOUND_CELL_CLICK);
                User user = userData.user;
                // Challenging yourself is refused with an OK dialog, which is posted to the main
                // looper rather than shown at once.
                if (user.getId() == mUser.getId()) {
                    final CustomDialog dialog = QkHelper.getCustomOkDialog(
                            mActivity, mActivity.getText(R.string.search_no_split_person),
                            mActivity.getText(R.string.search_cant_play_yourself));
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            dialog.show();
                        }
                    });
                } else {
                    FbEventsHelper.startedGame(mLogger, mSettingsHelper, FbEventsHelper.StartedGameValues.FACEBOOK_FRIEND);
                    // The "friend challenged" popup appears only when the game mode selector
                    // reports true.
                    if (QkPermissionsHelper.openGameModeSelector(mActivity, mUser, user, mDbHandler)) {
                        showFriendChallengedPopup(user.getName());
                    }
                }
            }
        }, getLayoutFor(mActivity, LAYOUT_ID_LIST_ITEM));
        mFacebookListView.setAdapter(mUserListAdapter);
    }

    @LayoutRes
    private int getLayoutFor(@NonNull final Context context, @LayoutId int id) {
        // The font-size setting picks the variant: 0 is small, 1 normal and 2 large; any other
        // value throws. For example, size 2 with LAYOUT_ID_LIST_ITEM returns
        // qk_list_user_item_no_attr_large.
        final int size = QkSettingsHelper.getFontSize(context);
        switch (id) {
        case LAYOUT_ID_BODY:
            switch (size) {
            case 0:
                return R.layout.qk_list_with_empty_no_attr_small;
            case 1:
                return R.layout.qk_list_with_empty_no_attr_normal;
            case 2:
                return R.layout.qk_list_with_empty_no_attr_large;
            default:
                throw new IllegalArgumentException("Unrecognized font size identifier " + size);
            }
        case LAYOUT_ID_LIST_ITEM:
            switch (size) {
            case 0:
                return R.layout.qk_list_user_item_no_attr_small;
            case 1:
                return R.layout.qk_list_user_item_no_attr_normal;
            case 2:
                return R.layout.qk_list_user_item_no_attr_large;
            default:
                throw new IllegalArgumentException("Unrecognized font size identifier " + size);
            }
        default:
            throw new IllegalArgumentException("Illegal view type " + id);
        }
    }

    private void showFriendChallengedPopup(String friendName) {
        // The friend's name is formatted into the body string by getString.
        QkHelper.showCustomOkDialog(mActivity, mActivity.getText(R.string.friend_challenged_title),
                mActivity.getString(R.string.friend_challenged_body, friendName));
    }

    /**
     * Signed-out state: the wall picture and sign-in button are visible while the list and the
     * empty text are hidden. The view argument is used only for its context when loading the
     * drawable.
     */
    private void setUpMockedView(View view) {
        Context context = view.getContext();
        mWall.setVisibility(View.VISIBLE);
        styleSignInButtonText((TextView) mSignInView);
        mSignInView.setVisibility(View.VISIBLE);
        mSignInView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openFacebookConnection(mActivity);
                    }
        });
        mFacebookEmptyView.setVisibility(View.GONE);
        mFacebookListView.setVisibility(View.GONE);

        mWall.setImageDrawable(ContextCompat.getDrawable(context,
                R.drawable.facebook_on_login_popup_not_signed_in));
    }

    private void styleSignInButtonText(@NonNull final TextView signInView) {
        FeoGraphicsHelper.addFacebookOnLoginPopupLoginButtonStyle(signInView);
    }

    @Override
    public void onCancel() {
        // Called by the helper when a login is cancelled, and by the close buttons of the switch
        // and info dialogs; each case closes the main dialog.
        mDialog.dismiss(false);
    }

    @Override
    public void facebookLoginSucceeded(final String facebookId,
                                       final String token,
                                       final String name, final String email) {
        // The linked state is checked against the stored user: a linked user's login is checked
        // against the stored id, while an unlinked user's id is sent to the server. The token and
        // email arguments are not read here.
        if (mUser.isConnectedToFacebook()) {
            checkFacebookIdSameAsLoggedIn(facebookId, name, true);
        } else {
            updateUserWithFacebookId(facebookId, true);
        }
    }

    private void checkFacebookIdSameAsLoggedIn(final String facebookId,
                                               final String name,
                                               final boolean fetchFriendListOnSuccess) {
        // If the ids match, the friend list is fetched. If not, the user is asked whether to
        // switch to the account just logged in, named by the name from that login.
        if (mUser.getFacebookId().equals(facebookId)) {
            if (fetchFriendListOnSuccess) {
                fetchFriendList();
            }
        } else {
            showSwitchFacebookDialog(facebookId, name);
        }
    }

    private void updateUserWithFacebookId(final String facebookId,
                                          final boolean fetchFriendListOnSuccess) {
        // With a null id nothing is sent and no friend list is fetched. Otherwise the id goes to
        // the server with the current SDK access token, and on success the response is saved and
        // mUser is reloaded before fetching.
        if (facebookId != null) {
            QkApiWrapper.getInstance(mActivity)
                    .addFacebookId(mActivity, facebookId,
                            AccessToken.getCurrentAccessToken().getToken())
                    .enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(mActivity) {
                        @Override
                        protected void onApiSuccess(final JSONObject response) {
                            QkGaeJsonHelper.saveUserRequest(mActivity, response, mDbHandler);
                            mUser = mDbHandler.getUser(mUser.getId());
                            if (fetchFriendListOnSuccess) {
                                fetchFriendList();
                            }
                        }
                    });
        }
    }

    private void fetchFriendList() {
        // Posted to the main looper because it can be reached from a network callback; the helper
        // may still be null, in which case nothing is requested.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mFacebookHelper != null) {
                    mFacebookHelper.makeFriendsRequest();
                }
            }
        });
    }

    @Override
    public void fetchUserInfoFinished() {
        // not used
    }

    @Override
    public void fetchUserInfoStart() {
        // not used
    }

    @Override
    public void connectionError() {
        // A new generic error dialog is built and shown over whatever is visible; its OK button
        // has no listener of its own.
        new CustomDialog.Builder(mActivity)
                .withTitle(mActivity.getString(R.string.error_oops_title))
                .withText(mActivity.getString(R.string.error_oops_mess))
                .addButton(CustomDialog.Builder.ACTION_POSITIVE,
                        mActivity.getText(R.string.general_ok),
                        null,
                        true,
                        false)
                .build()
                .show();
    }

    @Override
    public void friendListReceived(List<String> fids,
                                   final Map<String, String> fidNameMap,
                                   List<FacebookFriend> facebookFriends) {
        // The Facebook ids go to the server, which answers with those friends who are players.
        // fidNameMap supplies each player's Facebook name.
        QkApiWrapper.getInstance(mActivity)
                .searchForFacebookUsers(AccessToken.getCurrentAccessToken().getToken(), fids)
                .enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(mActivity) {
                    @Override
                    protected void onApiSuccess(final JSONObject response) {
                        // A missing "friends" array is treated like an empty one, so the empty
                        // text is shown.
                        JSONArray friendsJson = response.optJSONArray("friends");
                        List<FacebookFriend> friends = new ArrayList<>();
                        if (friendsJson != null) {
                            for (int i = 0; i < friendsJson.length(); i++) {
                                JSONObject friendJson = friendsJson.optJSONObject(i);
                                User friend = QkGaeJsonHelper.userFromJson(friendJson);
                                // The real name is null when the server returns an id that is not
                                // in the map.
                                String realName = fidNameMap.get(friend.getFacebookId());
                                friend.setRealName(realName);
                                friends.add(new FacebookFriend(friend, FacebookFriendType.PLAYER));
                            }
                        }
                        // The sign-in controls are hidden in both branches, and the list is
                        // replaced rather than added to.
                        mWall.setVisibility(View.GONE);
                        mSignInView.setVisibility(View.GONE);
                        mFacebookEmptyView.setVisibility(View.GONE);
                        mFriendDataList.clear();
                        if (!friends.isEmpty()) {
                            mFacebookEmptyView.setVisibility(View.GONE);
                            mFacebookListView.setVisibility(View.VISIBLE);
                            for (FacebookFriend friend : friends) {
                                UserListData data = new UserListData(friend.getFriend(),
                                        UserListData.UserListType.FB_FRIEND_ON_POPUP);
                                mFriendDataList.add(data);
                            }
                        } else {
                            mFacebookEmptyView.setVisibility(View.VISIBLE);
                            mFacebookListView.setVisibility(View.GONE);
                        }

                        // The adapter shares mFriendDataList, so this notification is what makes
                        // the rows change.
                        mUserListAdapter.notifyDataSetChanged();
                    }

                    @Override
                    protected void onFinish() {
                        super.onFinish();
                        // This calls this class's fetchUserInfoFinished, which does nothing here.
                        fetchUserInfoFinished();
                    }
                });
    }

    private void showSwitchFacebookDialog(final String fid, final String currentlyUsingName) {
        // The "XX" placeholder in the explanation string is replaced with the name from the new
        // login. For example, a name of "Ann" turns "Use XX?" into "Use Ann?".
        String explanation = mActivity.getResources().getString(R.string.search_other_fb_explain)
                .replace("XX", currentlyUsingName);
        // Yes registers the new id and fetches friends, No explains how to log out via showInfo,
        // and close cancels the whole popup.
        final CustomDialog dialog = new CustomDialog.Builder(mActivity)
                .withTitle(R.string.search_other_fb)
                .withText(explanation)
                .addButton(CustomDialog.Builder.ACTION_NEGATIVE,
                        mActivity.getText(R.string.general_no),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(@NonNull final View view) {
                                showInfo();
                            }
                        }, true, false)
                .addButton(CustomDialog.Builder.ACTION_POSITIVE,
                        mActivity.getText(R.string.general_yes),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(@NonNull final View view) {
                                updateUserWithFacebookId(fid, true);
                            }
                        }, true, false)
                .setShowClose(true)
                .setCloseListener(new View.OnClickListener() {
                    @Override
                    public void onClick(@NonNull final View view) {
                        onCancel();
                    }
                }, false)
                .build();

        // Shown through the main looper so that it also works when called from a login callback.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                dialog.show();
            }
        });
    }

    private void showInfo() {
        // OK logs out of Facebook and puts the dialog back into the signed-out picture, so the
        // user can sign in with another account; close cancels the whole popup.
        final CustomDialog dialog = new CustomDialog.Builder(mActivity)
                .withTitle(R.string.search_other_fb)
                .withText(R.string.search_logout_fb_explain)
                .addButton(CustomDialog.Builder.ACTION_POSITIVE,
                        mActivity.getText(R.string.general_ok),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(@NonNull final View view) {
                                mFacebookHelper.logout();
                                setUpMockedView(mRootView);
                            }
                        }, true, false)
                .setShowClose(true)
                .setCloseListener(new View.OnClickListener() {
                    @Override
                    public void onClick(@NonNull final View view) {
                        onCancel();
                    }
                }, false)
                .build();

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                dialog.show();
            }
        });
    }
}
