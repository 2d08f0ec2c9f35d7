package se.brisatra.quizkampen.helpers;

import android.content.Context;
import android.graphics.Bitmap;

import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.io.File;
import java.util.List;

/**
 * The helper handles caching for the image handling library - Universal image loader.
 */
public class ImageCacheHelper {

    public static ImageLoader getImageLoader(Context aContext) {

        if (!ImageLoader.getInstance().isInited())
            initCache(aContext);

        return ImageLoader.getInstance();
    }

    public static void initCache(Context aContext) {
        //Cache settings
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .build();

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(aContext)
                .memoryCacheExtraOptions(480, 800)
                .memoryCache(new LruMemoryCache(2 * 1024 * 1024))
                .memoryCacheSize(2 * 1024 * 1024)
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheSize(50 * 1024 * 1024)
                .diskCacheFileCount(100)
                .defaultDisplayImageOptions(defaultOptions)
                .writeDebugLogs()
                .build();

        ImageLoader.getInstance().init(config);
    }

    /**
     * Checks if the given image url is cached either in:
     * <li>Memory cache
     * <li>Disk cache
     *
     * @param aUrl     The url (the identifier for the image)
     * @param aContext any activity context
     * @return true if image is cached in memory or on disk
     */
    public static boolean isImageInCache(String aUrl, Context aContext) {

        boolean isInCache = false;

        ImageLoader imageLoader = ImageCacheHelper.getImageLoader(aContext);
        List<Bitmap> foundInMemory = MemoryCacheUtils.findCachedBitmapsForImageUri(aUrl, imageLoader.getMemoryCache());
        isInCache = foundInMemory.size() > 0;

        if (!isInCache) {
            File foundInDiskCache = DiskCacheUtils.findInCache(aUrl, imageLoader.getDiskCache());
            isInCache = foundInDiskCache != null;
        }

        return isInCache;
    }

    /**
     * Removes an image from caches, both in memory and disk
     *
     * @param aUrl     The url (the identifier for the image)
     * @param aContext any activity context
     */
    public static void removeImageFromCache(String aUrl, Context aContext) {

        ImageLoader imageLoader = ImageCacheHelper.getImageLoader(aContext);
        DiskCacheUtils.removeFromCache(aUrl, imageLoader.getDiskCache());
        MemoryCacheUtils.removeFromCache(aUrl, imageLoader.getMemoryCache());

    }

}
