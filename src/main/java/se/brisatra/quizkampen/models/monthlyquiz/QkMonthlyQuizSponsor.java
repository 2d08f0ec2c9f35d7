/*
 * Holds sponsor details that Gson fills from JSON, and loads the sponsor image into an ImageView.
 * setImageBitmapForView first shows any bitmap held in memory under this sponsor's id. A
 * background task then fetches the image for the screen's density, stores it in that cache, and
 * sets it on the view on the main thread. When no image could be loaded, the bundled flag drawable
 * is shown instead.
 */
package se.brisatra.quizkampen.models.monthlyquiz;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;

public class QkMonthlyQuizSponsor implements Serializable {
    static final long serialVersionUID = 20L;
    /**
     * Starts each local file name, followed by a density tag and the id, for example
     * "sponsor_image_high_7".
     */
    private static final String FILE_PREFIX = "sponsor_image", BASE_URL = "";
    @SerializedName("button_text")
    private String buttonText;
    private String name, description, link;
    private QkMonthlyQuizCardImage image;
    private long id;

    public String getButtonText() {
        return buttonText;
    }

    public String getDescription() {
        return description;
    }

    public QkMonthlyQuizCardImage getImage() {
        return image;
    }

    public String getLink() {
        return link;
    }

    public String getName() {
        return name;
    }

    public void setImageBitmapForView(@NonNull final Context context, @NonNull final ImageView imageView) {
        // The same "MQ_SPONSOR" + id key is written after loading, so later calls can show the
        // image at once.
        Bitmap cachedBitmap = FeoGraphicsHelper.getBitmapFromCache("MQ_SPONSOR" + id);
        if (cachedBitmap != null) {
            imageView.setImageBitmap(cachedBitmap);
        }
        // This runs even after a cache hit, so the view is set a second time with the freshly
        // loaded image.
        new AsyncTask<Void, Void, BitmapDrawable>() {
            @Override
            protected BitmapDrawable doInBackground(Void... voids) {
                Bitmap correctSize;

                // Only exact low, medium and high values have their own image; for example, 240
                // picks hdpi, while 213 or 320 fall through to xhdpi.
                switch (context.getResources().getDisplayMetrics().densityDpi) {
                    case DisplayMetrics.DENSITY_LOW: {
                        correctSize = FeoGraphicsHelper.getLocallySavedRemoteImage(context, FILE_PREFIX + "_low_" + id, BASE_URL + image.getUrlLdpi());
                        break;
                    }
                    case DisplayMetrics.DENSITY_MEDIUM: {
                        correctSize = FeoGraphicsHelper.getLocallySavedRemoteImage(context, FILE_PREFIX + "_medium_" + id, BASE_URL + image.getUrlMdpi());
                        break;
                    }
                    case DisplayMetrics.DENSITY_HIGH: {
                        correctSize = FeoGraphicsHelper.getLocallySavedRemoteImage(context, FILE_PREFIX + "_high_" + id, BASE_URL + image.getUrlHdpi());
                        break;
                    }
                    default: {
                        // all higher densities use the xhigh image.
                        correctSize = FeoGraphicsHelper.getLocallySavedRemoteImage(context, FILE_PREFIX + "_xhigh_" + id, BASE_URL + image.getUrlXhdpi());
                    }
                }
                // Caches the result under the key read at the start, before the null check below.
                FeoGraphicsHelper.cacheBitmap("MQ_SPONSOR" + id, correctSize);
                if (correctSize == null) {
                    // Falls back to the bundled flag drawable, so doInBackground never returns
                    // null.
                    return new BitmapDrawable(context.getResources(), BitmapFactory.decodeResource(context.getResources(), R.drawable.flag_with_pole));
                } else {
                    return new BitmapDrawable(context.getResources(), correctSize);
                }
            }

            @Override
            protected void onPostExecute(BitmapDrawable drawable) {
                if (drawable != null) {
                    imageView.setImageDrawable(drawable);
                }
            }
        }.execute();
    }
}
