// Stand-in for smart-image-view's WebImageCache: the stand-in SmartImageView caches no image, so there is nothing to clear.
package com.loopj.android.image;

import android.content.Context;

public class WebImageCache {

    public WebImageCache(Context context) { }

    public void clear() { }
}
