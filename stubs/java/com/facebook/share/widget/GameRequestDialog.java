// Stand-in for the Facebook SDK's GameRequestDialog: no friend is picked and no request is sent, so it answers cancelled.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.model.GameRequestContent;

public class GameRequestDialog {

    private static final int REQUEST_CODE_GAME_REQUEST = 0xface + 9;

    public static final class Result {
        private Result() { }
    }

    private final Activity mActivity;

    public GameRequestDialog(Activity activity) {
        mActivity = activity;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Result> callback) {
        callbackManager.registerCallback(REQUEST_CODE_GAME_REQUEST, new CallbackManager.Callback() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                callback.onCancel();
            }
        });
    }

    public boolean canShow(GameRequestContent content) {
        return true;
    }

    /**
     * Unlike the SDK, no dialog appears and the registered callback always gets onCancel, never
     * onSuccess.
     */
    public void show(GameRequestContent content) {
        CallbackManager.deliverResult(mActivity, REQUEST_CODE_GAME_REQUEST, Activity.RESULT_CANCELED, null);
    }
}
