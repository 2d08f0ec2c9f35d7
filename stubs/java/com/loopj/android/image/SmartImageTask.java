// Stand-in for smart-image-view's SmartImageTask: only its completion listener is used.
package com.loopj.android.image;

public class SmartImageTask {

    public interface OnCompleteListener {
        void onComplete();
    }

    private SmartImageTask() { }
}
