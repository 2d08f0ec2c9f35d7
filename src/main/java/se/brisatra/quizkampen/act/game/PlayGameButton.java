/*
 * A play button with five states (play, rematch, sync, top list and wait), each a custom
 * drawable-state attribute. setState picks the title, text style and enabled flag, then refreshes
 * the drawable state; onCreateDrawableState merges the current state so the background selector
 * shows the matching image. A click first checks for write-external-storage permission. With the
 * permission, onPermissionsAccepted calls the listener method for the current state. Without it, a
 * first click shows an explanation dialog whose OK requests the permission, and later clicks
 * request it directly.
 */
package se.brisatra.quizkampen.act.game;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.View;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.dialogs.custom.CustomDialog;
import se.brisatra.quizkampen.helpers.DpHelper;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.helpers.MarshmallowPermissionHelper;
import se.brisatra.quizkampen.helpers.QkStringHelper;
import se.brisatra.quizkampen.views.ImageShrinkTitleButton2;

@SuppressLint("ViewConstructor")
public class PlayGameButton extends ImageShrinkTitleButton2 {

    /**
     * These attribute ids are both the values of mState and the custom states merged into the
     * drawable state.
     */
    public static final int GAME_STATE_PLAY         = R.attr.state_play;
    public static final int GAME_STATE_REMATCH      = R.attr.state_rematch;
    public static final int GAME_STATE_SYNC         = R.attr.state_synch;
    public static final int GAME_STATE_TOP_LIST     = R.attr.state_top_list;
    public static final int GAME_STATE_WAIT         = R.attr.state_wait;

    /**
     * Request code sent with the storage permission request.
     */
    static final int PERMISSION_REQUEST_CODE = 120;

    @Retention(RetentionPolicy.SOURCE)
    public @interface GameState {}

    /**
     * -1 means no state has been set yet; the first onCreateDrawableState call changes it to play.
     */
    private int                         mState              = -1;
    private final PlayGameButtonListener mListener;
    private final String                mSyncTitle;
    private final String                mPlayTitle;
    private final String                mWaitTitle;
    private final String                mRematchTitle;
    private final String                mTopListTitle;

    public PlayGameButton(@NonNull final Activity activity, int imageId, @Nullable PlayGameButtonListener listener) {
        super(activity, "x", null, imageId, R.drawable.play_game_button_selector, R.drawable.game_green_button_medium_up, true);

        mSyncTitle     = activity.getString(R.string.game_sync_button);
        mPlayTitle     = activity.getString(R.string.game_play_button);
        mWaitTitle     = activity.getString(R.string.game_wait_button);
        mRematchTitle  = activity.getString(R.string.game_rematch_button);
        mTopListTitle  = activity.getString(R.string.monthly_quiz_top_list);

        setId(R.id.play_game_button);
        mListener = listener;

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With the permission already granted the click is passed on at once; otherwise
                // the permission must be requested first.
                if (ContextCompat.checkSelfPermission(v.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    onPermissionsAccepted();
                } else {
                    // The explanation dialog appears only while the permission has not been asked
                    // for yet; its OK button makes the request.
                    if (!MarshmallowPermissionHelper.hasBeenAskedFor(v.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        CustomDialog dialog = new CustomDialog.Builder(v.getContext())
                                .withTitle(R.string.access_storage_explanation_title)
                                .withText(R.string.access_storage_explanation_message)
                                .addButton(CustomDialog.Builder.ACTION_POSITIVE, v.getContext().getText(R.string.general_ok), new OnClickListener() {
                                    @Override
                                    public void onClick(@NonNull View view) {
                                        MarshmallowPermissionHelper.checkOrRequestPermissions(activity, PERMISSION_REQUEST_CODE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                                    }
                                }, true, false)
                                .setShowClose(false)
                                .setCancelable(true)
                                .build();

                        dialog.show();
                    } else {
                        MarshmallowPermissionHelper.checkOrRequestPermissions(activity, PERMISSION_REQUEST_CODE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    }
                }
            }
        });
    }

    /**
     * Clicking is turned off before the listener is called, so a quick second tap cannot start the
     * game twice.
     */
    private void playGamePressed() {
        setClickable(false);
        mListener.playGamePressed();
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // reserve extra room in the array for our custom states
        int[] drawableState = super.onCreateDrawableState(extraSpace + 4);

        // A button drawn before any setState call is shown in the play state.
        if (mState == -1) {
            setPlayState();
        }

        // Exactly one custom state is merged in, matching mState; an unknown value adds none.
        switch(mState) {
            case GAME_STATE_SYNC:
                mergeDrawableStates(drawableState, new int[] { GAME_STATE_SYNC });
                break;
            case GAME_STATE_WAIT:
                mergeDrawableStates(drawableState, new int[] { GAME_STATE_WAIT });
                break;
            case GAME_STATE_REMATCH:
                mergeDrawableStates(drawableState, new int[] { GAME_STATE_REMATCH });
                break;
            case GAME_STATE_PLAY:
                mergeDrawableStates(drawableState, new int[] { GAME_STATE_PLAY });
                break;
            case GAME_STATE_TOP_LIST:
                mergeDrawableStates(drawableState, new int[] { GAME_STATE_TOP_LIST });
                break;
        }

        return drawableState;
    }

    public void onPermissionsAccepted() {
        // Wait does nothing, since the button is disabled in that state.
        switch(mState) {
            case GAME_STATE_SYNC:
                mListener.synchGamePressed();
                break;
            case GAME_STATE_WAIT:
                break;
            case GAME_STATE_REMATCH:
                mListener.rematchGamePressed();
                break;
            case GAME_STATE_PLAY:
                playGamePressed();
                break;
            case GAME_STATE_TOP_LIST:
                mListener.topListPressed();
                break;
        }
    }

    public void setPlayState() {
        setState(GAME_STATE_PLAY);
    }

    /**
     * The default branch covers the play state and any value not listed, giving the play title and
     * green style.
     */
    public void setState(@GameState int state) {
        mState = state;
        String title;
        boolean enabled = true;
        // The title offset is reset on every call, so only the top-list state keeps its 1 dp
        // upward shift.
        titleTextView.setTranslationY(0);

        switch(mState) {
            case GAME_STATE_SYNC:
                title = mSyncTitle;
                FeoGraphicsHelper.addBlueStyle(titleTextView);
                break;
            case GAME_STATE_WAIT:
                title   = mWaitTitle;
                enabled = false;
                break;
            case GAME_STATE_REMATCH:
                title = mRematchTitle;
                FeoGraphicsHelper.addBlueStyle(titleTextView);
                break;
            case GAME_STATE_TOP_LIST:
                title = mTopListTitle;
                FeoGraphicsHelper.addBlueStyle(titleTextView);
                titleTextView.setTranslationY(DpHelper.asIntPixels(-1, getContext()));
                break;
            default:
                title = mPlayTitle;
                FeoGraphicsHelper.addGreenStyle(titleTextView);
        }

        String filteredTitle = QkStringHelper.filterString(title);
        setContentDescription(filteredTitle);
        setTitleText(filteredTitle);

        // Only the wait state disables the button.
        setEnabled(enabled);

        // In the wait state the title is white at alpha 50 of 255, and a shadow radius of 0
        // removes the text shadow.
        if (mState == GAME_STATE_WAIT) {
            titleTextView.setTextColor(Color.argb(50, 255, 255, 255));
            titleTextView.setShadowLayer(0f, 0f, 0f, 0xFF444444);
        }

        // Makes onCreateDrawableState run again so the selector shows the image for the new state.
        refreshDrawableState();
    }
}
