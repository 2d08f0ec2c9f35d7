// Stand-in for smart-image-view's SmartImageView: an ImageView whose download is handed to Picasso, with no image cached.
package com.loopj.android.image;

import android.content.Context;
import android.text.TextUtils;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

public class SmartImageView extends ImageView {

    public SmartImageView(Context context) {
        super(context);
    }

    /**
     * Shows the image at the URL once it is downloaded, then tells the listener (also when the
     * download fails). Nothing is cached, so every call fetches the image again.
     */
    public void setImageUrl(String url, final SmartImageTask.OnCompleteListener completeListener) {
        Picasso.with(getContext())
                .load(TextUtils.isEmpty(url) ? null : url)
                .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                .networkPolicy(NetworkPolicy.NO_CACHE, NetworkPolicy.NO_STORE)
                .into(this, new Callback() {
                    @Override
                    public void onSuccess() {
                        if (completeListener != null) {
                            completeListener.onComplete();
                        }
                    }

                    @Override
                    public void onError() {
                        if (completeListener != null) {
                            completeListener.onComplete();
                        }
                    }
                });
    }
}
