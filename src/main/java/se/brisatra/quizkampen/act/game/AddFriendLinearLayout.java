/*
 * Builds a card in code that shows a user's avatar beside their name and optional tag line, with
 * an add-friend button underneath for human users. The User constructor stores the user and then
 * builds every child view. The three attribute-set constructors build nothing and leave
 * mTargetUser null. A click on the button checks the local database first. If the target is
 * neither a friend nor the current user, it sends an add-friend request and, on success, records
 * the friendship locally; otherwise it shows an "already friend" dialog. Both paths then notify
 * the optional listener.
 */
package se.brisatra.quizkampen.act.game;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.PaintDrawable;
import android.os.Build;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StyleRes;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.callback.QkErrorDialogAgnosticErrorTriggersDialogCallback;
import se.brisatra.quizkampen.connection.client.QkApiWrapper;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.helpers.QkHelper;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.helpers.ViewHelper;
import se.brisatra.quizkampen.models.User;

public class AddFriendLinearLayout extends LinearLayout {

    /**
     * Read only when the button is clicked, so it can be set any time after construction. It is
     * called after a successful request or on the already-friend path; this class never calls it
     * on the failure path.
     */
    @Nullable
    private ActionFinishListener mActionFinishListener;

    /**
     * createView reads this throughout, so it must be assigned before createView runs, as
     * setUserAndCreateView does.
     */
    private User mTargetUser;

    /**
     * The constructors that take an attribute set only pass it to LinearLayout; they never set a
     * user or build children, so the layout stays empty.
     */
    @SuppressWarnings("UnusedDeclaration")
    public AddFriendLinearLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @SuppressWarnings("UnusedDeclaration")
    public AddFriendLinearLayout(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @SuppressWarnings("UnusedDeclaration")
    public AddFriendLinearLayout(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr, @StyleRes int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * The only constructor that produces a filled card.
     */
    public AddFriendLinearLayout(@NonNull Context context, @NonNull User targetUser) {
        super(context);
        setUserAndCreateView(targetUser);
    }

    /**
     * Builds this tree: this vertical layout holds topLevelLl and then addIv. topLevelLl is
     * horizontal and holds the avatar followed by bodyLl, a vertical column with the name and,
     * when present, the tag line.
     */
    private void createView() {
        final Context context = getContext();
        final Resources res = context.getResources();

        final int sideMargin = (int) res.getDimension(R.dimen.qk_side_margin);
        final int topMargin = (int) res.getDimension(R.dimen.qk_top_margin);

        final LinearLayout topLevelLl = new LinearLayout(context);
        final LinearLayout bodyLl = new LinearLayout(context);

        final AvatarView av = new AvatarView(getContext(), mTargetUser);
        final TextView nameTv = new TextView(context);
        final TextView tagLineTv = new TextView(context);
        final ImageView addIv = new ImageView(context);

        //<editor-fold desc="Layout params">
        final LinearLayout.LayoutParams containerLp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        final LinearLayout.LayoutParams layoutLp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        final LinearLayout.LayoutParams avatarViewLp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Height 0 with weight 1 lets the name and tag line split bodyLl's height equally. When
        // there is no tag line, the name takes all of it.
        final LinearLayout.LayoutParams nameLp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, 0);
        final LinearLayout.LayoutParams addLp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        //</editor-fold>

        //Container
        setGravity(Gravity.CENTER);
        setOrientation(VERTICAL);

        //Container
        setLayoutParams(containerLp);

        //TopLevel linear layout
        topLevelLl.setGravity(Gravity.CENTER);
        topLevelLl.setOrientation(LinearLayout.HORIZONTAL);

        //<editor-fold desc="AvatarView linear layout">
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            avatarViewLp.setMarginEnd(sideMargin * 2);
        else
            avatarViewLp.rightMargin = sideMargin * 2;
        // The avatar gets twice the side margin after it. That is margin end from API 17 and a
        // plain right margin before, so the text column starts clear of the avatar.
        topLevelLl.addView(av, avatarViewLp);
        //</editor-fold>

        //<editor-fold desc="Name Tv">
        nameTv.setText(mTargetUser.getName());
        nameTv.setTextColor(Color.BLACK);
        nameTv.setTypeface(null, Typeface.BOLD);
        nameLp.weight = 1;
        nameLp.gravity = Gravity.CENTER_VERTICAL;
        nameTv.setMaxLines(1);
        bodyLl.addView(nameTv, nameLp);
        //</editor-fold>

        //<editor-fold desc="Tag line Tv">
        final String tagLine = mTargetUser.getTagLine();
        // An empty or null tag line is never added to bodyLl. Marking it GONE only affects the
        // unattached view.
        if (!TextUtils.isEmpty(tagLine)) {
            tagLineTv.setText(mTargetUser.getTagLine());
            final LinearLayout.LayoutParams tagLineLp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, 0);
            tagLineLp.weight = 1;
            tagLineLp.gravity = Gravity.CENTER_VERTICAL;
            tagLineTv.setMaxLines(1);
            bodyLl.addView(tagLineTv, tagLineLp);
        } else {
            //Gone
            tagLineTv.setVisibility(GONE);
        }
        //</editor-fold>

        //<editor-fold desc="Body Linear layout">
        topLevelLl.measure(0, 0);
        // The measure call just above runs while the row holds only the avatar, so bodyLl is given
        // the avatar row's measured height. nameLp is the same object already attached to nameTv,
        // so this gravity change still applies.
        nameLp.gravity = Gravity.CENTER;
        nameTv.setGravity(Gravity.CENTER);
        bodyLl.setOrientation(VERTICAL);
        //noinspection SuspiciousNameCombination
        topLevelLl.addView(bodyLl, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, topLevelLl.getMeasuredHeight()));
        //</editor-fold>

        //<editor-fold desc="Add Iv">
        boolean shouldAddAddButton = !mTargetUser.isNotHuman();
        // For non-human users the ImageView gets no image, background or listener. It is still
        // added below with wrap-content params.
        if (shouldAddAddButton) {

            addIv.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.add_friend_icon));
            addIv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            addIv.setClickable(true);
            ViewHelper.setBackgroundCompat(addIv, ContextCompat.getDrawable(context, R.drawable.generic_button_selector));
            addIv.setPadding(sideMargin * 2, topMargin, sideMargin * 2, topMargin);

            //<editor-fold desc="Add button LP">
            addLp.topMargin = topMargin;
            //Set the ImageView layout params width to twice its measured height
            addIv.measure(0, 0);
            // The measured height includes the vertical padding of topMargin on each side. For
            // example, a measured height of 40 px gives a button 80 px wide.
            addLp.width = (addIv.getMeasuredHeight() * 2);
            //</editor-fold>

            addIv.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(@NonNull View v) {
                    // A new database handle is opened on each click; its settings give the ids
                    // used for both checks.
                    final DatabaseHandler db = new DatabaseHandler(context);
                    final QkSettingsHelper sh = db.getSettings();

                    final boolean isAlreadyAfriend = db.isFriend(sh.getCurrentUserID(), mTargetUser.getId());
                    // The self check uses getId, while the friend check uses getCurrentUserID.
                    final boolean isSelf = (sh.getId() == mTargetUser.getId());

                    if (!isAlreadyAfriend && !isSelf) {

                        QkApiWrapper.getInstance(v.getContext()).addFriend(mTargetUser)
                                .enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(context) {
                                    @Override
                                    protected void onApiSuccess(JSONObject json) {
                                        // Storing the friendship locally makes later clicks on the
                                        // same card take the already-friend branch instead of
                                        // sending another request.
                                        final User ownerOfThePreferences = db.getUser(sh.getCurrentUserID());
                                        db.addFriend(ownerOfThePreferences, mTargetUser);

                                        if (mActionFinishListener != null)
                                            mActionFinishListener.addFriendButtonActionFinish();
                                    }
                                });

                    } else {
                        final Resources res = context.getResources();

                        //Title
                        final String title = res.getString(R.string.error_already_friend_title);

                        //Body
                        final String bodyString = res.getString(R.string.error_already_friend_x);
                        // The string resource is a format template; the target's name fills its
                        // placeholder.
                        final String body = String.format(bodyString, mTargetUser.getName());

                        // The listener is notified before the dialog is shown.
                        if (mActionFinishListener != null)
                            mActionFinishListener.addFriendButtonActionFinish();

                        QkHelper.showCustomOkDialog(context, title, body);
                    }


                }
            });
        }
        //</editor-fold>

        //<editor-fold desc="Container">
        setPadding(sideMargin, topMargin, sideMargin, topMargin);
        addView(topLevelLl, layoutLp);
        // Added after topLevelLl, so in this vertical layout the button sits below the avatar row,
        // offset by addLp.topMargin.
        addView(addIv, addLp);
        //</editor-fold>

        ViewHelper.setBackgroundCompat(this, new PaintDrawable(ContextCompat.getColor(context, R.color.custom_popup_default_background)));
    }

    /**
     * Implemented by whoever must react once a click has been handled, such as by closing the
     * popup that holds this card.
     */
    @SuppressWarnings("UnusedDeclaration")
    public interface ActionFinishListener {
        public void addFriendButtonActionFinish();
    }

    private void setUserAndCreateView(@NonNull User targetUser) {
        mTargetUser = targetUser;
        createView();
    }

    /**
     * Passing null stops notifications, because every call site checks for null first.
     */
    public void setOnActionFinishListener(@Nullable ActionFinishListener actionFinishListener) {
        this.mActionFinishListener = actionFinishListener;
    }
}
