/*
 * Static helpers for graphics and UI work: styling TextViews from colour resources with a shadow
 * sized through DpHelper, decoding drawable resources (falling back to the source of an XML bitmap
 * or nine-patch), building new bitmaps (alpha masks, drop shadows, flips, rotations), downloading
 * remote images, and small view utilities. Remote images follow one path:
 * setImageBitmapForViewMultiRes checks the in-memory LRU cache, then a background task picks a
 * density-specific file, and getLocallySavedRemoteImage either reads it from files/bitmaps or
 * downloads it with getBitmapFromURL and stores it with saveBitmapToFilesDir, after which
 * cacheBitmap keeps it in memory. The only mutable state shared between calls is the static LRU
 * cache, created in the static initialiser at the end of the class before any method can run.
 */
package se.brisatra.quizkampen.helpers;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.support.annotation.DrawableRes;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.v4.util.LruCache;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import se.brisatra.quizkampen.adapters.AlphaDrawable;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.views.CustomFontTextView;
import se.brisatra.quizkampen.views.QuestionCardFactory;

public class FeoGraphicsHelper {

    /**
     * In right-to-left layouts, swaps the horizontal gravity unless it is exactly CENTER. The mask
     * test is true only when every bit of the gravity lies inside END's bits, so END or RIGHT
     * become START; anything with other bits, such as START, LEFT or START|CENTER_VERTICAL,
     * becomes END.
     */
    public static void adaptGravityToRtl(@NonNull TextView view) {
        if (isRTL(view.getContext()) && view.getGravity() != Gravity.CENTER) {
            view.setGravity((view.getGravity() & Gravity.END) == view
                    .getGravity() ? Gravity.START : Gravity.END);
        }
    }

    /**
     * Colour and shadow come first, then the font: bold for the PIXDUEL product, regular
     * otherwise. The size comes from QuestionCardFactory for the given question number and is
     * applied as raw pixels, not sp, so it is not scaled again by the user's font-size setting.
     */
    public static void addAlternativeButtonStyle(Context context, TextView button, int questionNumber) {
        addAlternativeTextStyle(button);

        if (ProductHelper.getProduct(context) == ProductHelper.PRODUCT_PIXDUEL) {
            button.setTypeface(getBoldFont(context));
        } else {
            button.setTypeface(getRegularFont(context));
        }

        float fontSize = QuestionCardFactory.getQuestionFontSize(questionNumber);
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
    }

    /**
     * Same pattern as the other colour-only styles below: the text colour comes from one colour
     * resource, and the shadow colour from a second resource goes through setShadow, so every
     * style shares the same shadow geometry and differs only in colour.
     */
    public static void addAlternativeTextStyle(TextView text) {
        text.setTextColor(text.getContext().getResources().getColor(
                R.color.miguelAlternativeTextColor));

        setShadow(text,
                text.getContext().getResources().getColor(R.color.miguelAlternativeTextShadow));
    }

    public static void addBlueStyle(TextView text) {
        text.setTextColor(text.getContext().getResources().getColor(
                R.color.miguelStyleBlueButtonTextColor));

        setShadow(text,
                text.getContext().getResources()
                        .getColor(R.color.miguelStyleBlueButtonShadowColor));
    }

    public static void addEnterpriseLogoTextStyle(@NonNull Context context, @NonNull TextView view) {
        // A null typeface with BOLD selects the platform default family in bold, replacing any
        // custom font set earlier on the view.
        view.setTypeface(null, Typeface.BOLD);
        view.setTextColor(context.getResources().getColor(R.color.enterprise_logo_text));
    }

    public static void addFacebookOnLoginPopupLoginButtonStyle(@NonNull TextView view) {
        final Resources res = view.getContext().getResources();
        view.setTextColor(res.getColor(R.color.on_login_facebook_popup_login_text));
        // Unlike setShadow, the radius 1 and offset 2,2 are passed straight through, so they are
        // raw pixels and do not scale with screen density.
        view.setShadowLayer(1, 2, 2, res.getColor(R.color.on_login_facebook_popup_login_shadow));
    }

    public static void addFacebookOnLoginPopupRealNameStyle(@NonNull TextView view) {
        final Resources res = view.getContext().getResources();
        view.setTextColor(res.getColor(R.color.on_login_facebook_popup_friend_name_text));
        view.setShadowLayer(1, 2, 2, res.getColor(R.color.on_login_facebook_popup_friend_name_shadow));
    }

    public static void addFacebookOnLoginPopupUsernameStyle(@NonNull TextView view) {
        final Resources res = view.getContext().getResources();
        view.setTextColor(res.getColor(R.color.on_login_facebook_popup_friend_username_text));
        view.setShadowLayer(1, 2, 2, res.getColor(R.color.on_login_facebook_popup_friend_username_shadow));
    }

    /**
     * Both the text and shadow colours pass through adjustColorAlpha, so opacity scales whatever
     * alpha the resources already carry; for example, 0.7 on an opaque colour gives alpha 178.
     */
    public static void addGameCellStyle(TextView text, float opacity) {
        text.setTextColor(adjustColorAlpha(text.getContext().getResources()
                .getColor(R.color.miguelStyleGameCellTextColor), opacity));

        setShadow(text, adjustColorAlpha(text.getContext().getResources()
                .getColor(R.color.miguelStyleGameCellTextShadow), opacity));
    }

    public static void addGameCellStyle1(TextView text) {
        addGameCellStyle(text, 1.0f);
    }

    public static void addGameCellStyle2(TextView text) {
        addGameCellStyle(text, 0.7f);
    }

    public static void addGreenStyle(TextView text) {
        text.setTextColor(text.getContext().getResources().getColor(
                R.color.miguelStyleGreenButtonTextColor));

        setShadow(text, text.getContext().getResources()
                .getColor(R.color.miguelStyleGreenButtonShadowColor));
    }

    public static void addImageQuestionTextStyle(TextView text) {
        text.setTextColor(text.getContext().getResources().getColor(
                R.color.miguelImageQuestionTextColor));

        setShadow(text,
                text.getContext().getResources().getColor(R.color.miguelImageQuestionTextShadow));
    }

    public static void addMiguelStyle(TextView text, float opacity) {

        text.setTextColor(adjustColorAlpha(text.getContext().getResources()
                .getColor(R.color.miguelStyle1TextColor), opacity));

        setShadow(text, adjustColorAlpha(text.getContext().getResources()
                .getColor(R.color.miguelStyle1TextShadow), opacity));
    }

    public static void addMiguelStyle1(TextView text) {
        addMiguelStyle(text, 1.0f);
    }

    /**
     * The opacity is read from the miguel_style_2_opacity dimen resource as a float; the 0.7
     * default is kept only when the view has no context. getFloat reinterprets the raw data, so
     * the resource has to be stored as a float value.
     */
    public static void addMiguelStyle2(TextView text) {
        float opacity = 0.7f;
        if (text.getContext() == null) {
            opacity = 0.7f;
        } else {
            TypedValue alpha = new TypedValue();
            text.getContext().getResources().getValue(R.dimen.miguel_style_2_opacity, alpha, true);
            opacity = alpha.getFloat();
        }

        addMiguelStyle(text, opacity);
    }

    public static void addMiguelStyle3(TextView text) {
        text.setTextColor(text.getContext().getResources().getColor(
                R.color.miguelStyle3TextColor));

        setShadow(text, text.getContext().getResources()
                .getColor(R.color.miguelStyle3TextShadow));
    }

    public static void addPopupStyle(TextView text) {
        text.setTextColor(text.getContext().getResources().getColor(
                R.color.miguelPopupTextColor));

        setShadow(text,
                text.getContext().getResources().getColor(R.color.miguelPopupTextShadow));
    }

    public static void addQuestionTextStyle(TextView text) {
        text.setTextColor(text.getContext().getResources().getColor(
                R.color.miguelQuestionTextColor));

        setShadow(text,
                text.getContext().getResources().getColor(R.color.miguelQuestionTextShadow));
    }

    public static void addRedStyle(TextView text) {
        text.setTextColor(text.getContext().getResources().getColor(
                R.color.miguelStyleRedButtonTextColor));

        setShadow(text,
                text.getContext().getResources().getColor(R.color.miguelStyleRedButtonShadowColor));
    }

    public static void addStoreCoinTextStyle(TextView text) {
        text.setTextColor(text.getContext().getResources().getColor(R.color.storeTextColor));

        setShadow(text,
                text.getContext().getResources().getColor(R.color.storeTextShadow));
    }

    /**
     * Only alpha changes; red, green and blue pass through untouched. The factor is clamped to
     * 0..1 and the product is truncated: alpha 255 with factor 0.7 gives 178.5, which becomes 178.
     * A factor of 1.5 leaves the colour unchanged, and any negative factor makes it fully
     * transparent.
     */
    public static int adjustColorAlpha(int color, float factor) {
        final float clampFactor = Math.min(1.0f, Math.max(0.0f, factor));

        final int alpha = (int) (Color.alpha(color) * clampFactor);
        final int red = Color.red(color);
        final int green = Color.green(color);
        final int blue = Color.blue(color);

        return Color.argb(alpha, red, green, blue);
    }

    /**
     * Produces a mask of the same size in a new ARGB_8888 bitmap. Each output pixel is black, and
     * its alpha equals the source pixel's red value, so a greyscale source turns into
     * transparency: white becomes opaque, black becomes fully transparent, and mid grey becomes
     * half transparent.
     */
    public static Bitmap alphaFromBitmap(Context context, Bitmap bitmap) {
        // Create an empty bitmap of the same size
        Bitmap alpha = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
                Bitmap.Config.ARGB_8888);

        // Only the red channel of the source ends up in the alpha channel
        Paint paint = new Paint();
        // In each row of five, the first four numbers weight the source R, G, B and A and the
        // fifth is an offset. The three zero rows force the colour to black, and the last row
        // copies R into the output alpha.
        float[] alphaMatrix = new float[]{
                0, 0, 0, 0, 0,
                0, 0, 0, 0, 0,
                0, 0, 0, 0, 0,
                1, 0, 0, 0, 0
        };

        paint.setColorFilter(new ColorMatrixColorFilter(new ColorMatrix(alphaMatrix)));
        Canvas canvas = new Canvas(alpha);
        // DENSITY_NONE stops the canvas from rescaling the source when the bitmap and canvas
        // densities differ, so pixels map one to one; dropShadowOnBitmap relies on the same
        // setting.
        canvas.setDensity(Bitmap.DENSITY_NONE);

        // Draw original bitmap on canvas with matrix defined above
        canvas.drawBitmap(bitmap, 0, 0, paint);

        return alpha;
    }

    /**
     * First option for decoding bitmaps. If that fails for some reason then fall back to second
     * option.
     *
     * @param context Context
     * @param resId   Resource ID
     * @return Bitmap
     */
    public static Bitmap decodeResource(Context context, int resId) {
        // Delegates with null options, so the decoder uses its default settings.
        return decodeResource(context, resId, null);
    }

    /**
     * @param context         Context
     * @param resId
     * @param localBitmapOpts
     * @return Bitmap
     */
    public static Bitmap decodeResource(Context context, int resId,
                                        BitmapFactory.Options localBitmapOpts) {
        // BitmapFactory returns null for resources that are not image files, such as XML bitmap or
        // nine-patch drawables. In that case the src id is pulled out of the XML and decoded
        // instead, with the same options, so a sample size also applies to that source.
        Bitmap b = BitmapFactory.decodeResource(context.getResources(), resId, localBitmapOpts);

        if (b == null) { // The drawable wasn't a valid bitmap, let's try to
            // dig the source bitmap out of the XML
            int xmlResId = resIDFromXML(context, resId);

            // resIDFromXML returns 0 when no id could be found, and the method then returns null.
            if (xmlResId == 0) {
                b = null;
            } else {
                b = BitmapFactory.decodeResource(context.getResources(), xmlResId, localBitmapOpts);
                if (b == null) {
                    // Last resort: takes the bitmap from the drawable inflated from the original
                    // id. This requires that resource to inflate to a BitmapDrawable.
                    b = ((BitmapDrawable) context.getResources().getDrawable(resId)).getBitmap();
                }
            }

        }
        return b;
    }

    /**
     * @param context      Context
     * @param resId        Resource ID
     * @param inSampleSize Sample size passed to the decoder
     * @return Bitmap
     */
    public static Bitmap decodeSampledBitmapFromResource(Context context,
                                                         int resId, int inSampleSize) {

        // inSampleSize shrinks both dimensions during decoding; for example, 4 gives a quarter of
        // the width and height and a sixteenth of the pixels. The options then flow through both
        // decode attempts in decodeResource.
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = inSampleSize;

        return decodeResource(context, resId, options);
    }

    /**
     * Decodes the resource, draws a black silhouette of it scaled by shadowOpacity into a larger
     * bitmap, blurs that in place, and then draws the original on top. Example: a 100x50 source
     * with radius 10 and offset 4,6 gives a 114x66 result, with the shadow drawn at 9,11 and the
     * original at 5,5. The decoded source is recycled before returning; the caller owns the
     * returned bitmap.
     */
    public static Bitmap dropShadowOnBitmap(Context context, int resId, int shadowRadius,
                                            float shadowOpacity, int shadowOffsetX, int shadowOffsetY) {
        // Create original bitmap
        Bitmap bitmap = decodeResource(context, resId);

        // Adjust shadow radius to the maximum allowed, if needed
        int safeShadowRadius = Math.min(25, Math.max(0, shadowRadius));

        // Create a new bitmap to prepare for original bitmap plus the shadow
        // around it
        Bitmap shadow = Bitmap.createBitmap(
                bitmap.getWidth() + safeShadowRadius + shadowOffsetX,
                bitmap.getHeight() + safeShadowRadius + shadowOffsetY, Bitmap.Config.ARGB_8888);

        // Drawing new bitmap with dropshadow
        float[] matrix = new float[]{
                0, 0, 0, -1, 0,
                0, 0, 0, -1, 0,
                0, 0, 0, -1, 0,
                0, 0, 0, shadowOpacity, 0
        };

        // The colour matrix sets each colour channel to minus the source alpha, which clamps to 0,
        // so every pixel turns black. Alpha is multiplied by shadowOpacity, so an opaque pixel
        // with opacity 0.5 ends up roughly half transparent.
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(new ColorMatrix(matrix)));

        Canvas canvas = new Canvas(shadow);
        canvas.setDensity(Bitmap.DENSITY_NONE);
        // Integer division halves the radius, rounding down (radius 7 gives 3). The silhouette is
        // drawn that far in, plus the offset, which leaves room for the blur to spread.
        canvas.translate(safeShadowRadius / 2 + shadowOffsetX, safeShadowRadius / 2 + shadowOffsetY);

        // Draw original bitmap on canvas with matrix defined above
        canvas.drawBitmap(bitmap, 0, 0, paint);

        // On 4.2 and above, blur the created dropshadow image
        RenderScript rs = null;

        // ScriptIntrinsicBlur accepts radii only above 0 and up to 25, which is why the radius was
        // clamped and why 0 skips blurring. Below API 17 the shadow stays unblurred.
        if (safeShadowRadius > 0 && Build.VERSION.SDK_INT >= 17) {
            rs = RenderScript.create(context);
            ScriptIntrinsicBlur blur = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
            Allocation alloc = Allocation.createFromBitmap(rs, shadow);
            // Two allocations are made from the same bitmap so that the blur reads from one buffer
            // and writes to another; copyTo then overwrites the shadow bitmap that the canvas
            // still draws into.
            Allocation out = Allocation.createFromBitmap(rs, shadow);
            blur.setRadius(safeShadowRadius);
            blur.setInput(alloc);
            blur.forEach(out);
            out.copyTo(shadow);
        }

        // Draw the original bitmap on top of the shadow, again
        canvas.translate(-shadowOffsetX, -shadowOffsetY);
        // Undoing only the offset leaves the original at half the radius from the top-left corner.
        // A null paint draws it without the silhouette filter.
        canvas.drawBitmap(bitmap, 0, 0, null);

        // Clean up
        if (rs != null) {
            // Destroying the RenderScript context frees the native resources it created for the
            // blur.
            rs.destroy();
        }

        // The source was decoded inside this method and is not returned, so recycling it here
        // frees its pixel memory.
        bitmap.recycle();

        return shadow;
    }

    /**
     * preScale(-1, 1) mirrors the bitmap horizontally, and createBitmap applies it into a new
     * bitmap without filtering. The original is left for the caller to manage.
     */
    public static Bitmap flipBitmap(Context context, Bitmap original) {

        // Create new matrix for flipping
        Matrix flipHorizontalMatrix = new Matrix();
        flipHorizontalMatrix.preScale(-1, 1);

        // Create modified bitmap
        Bitmap flippedCopy = Bitmap.createBitmap(original, 0, 0, original
                .getWidth(), original.getHeight(), flipHorizontalMatrix, false);

        return flippedCopy;
    }

    /**
     * Decodes the resource, mirrors it, and recycles the decoded source because only the mirrored
     * copy is kept. Passing Resources to BitmapDrawable gives it the display's density.
     */
    public static Drawable flipDrawable(Context context, int drawableId) {

        Bitmap original = decodeResource(context, drawableId);
        Bitmap rotated = flipBitmap(context, original);
        original.recycle();

        return new BitmapDrawable(context.getResources(), rotated);
    }

    /**
     * inJustDecodeBounds reads only the image header, so no pixel memory is allocated. A 300x200
     * image gives 1.5.
     */
    public static float getAspectRatio(Context context, int imageResource) {
        BitmapFactory.Options dimensions = new BitmapFactory.Options();
        dimensions.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), imageResource, dimensions);

        return (float) dimensions.outWidth / (float) dimensions.outHeight;
    }

    /**
     * Copies the attributes of the current start tag into a map keyed by attribute name; a
     * repeated name keeps its last value. XmlPullParser reports -1 when the parser is not on a
     * start tag, and that case becomes an exception.
     */
    public static Map<String, String> getAttributes(XmlPullParser parser) throws Exception {
        int num = parser.getAttributeCount();
        if (num == -1)
            throw new Exception("Required entity attributes missing");
        Map<String, String> result = new HashMap<>(num);
        for (int i = 0; i < num; i++) {
            result.put(parser.getAttributeName(i), parser.getAttributeValue(i));
        }
        return result;
    }

    public static Bitmap getBitmapFromCache(String key) {
        // Returns null on a cache miss.
        return sBitmapCache.get(key);
    }

    /**
     * Blocking network call, so it has to run off the main thread. It returns null on any
     * IOException, and the result of decodeStream is null when the response is not a decodable
     * image. The finally blocks close the stream and then disconnect, even on the normal return
     * path.
     */
    public static Bitmap getBitmapFromURL(String src) {
        try {
            URL url = new URL(src);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            try {
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                try {
                    Bitmap myBitmap = BitmapFactory.decodeStream(input);
                    return myBitmap;
                } finally {
                    try {
                        input.close();
                    } catch (IOException ignored) {
                    }
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Reads header dimensions only, as getAspectRatio does, and returns them as x for width and y
     * for height.
     */
    public static Point getBitmapSize(@NonNull Context context, @DrawableRes int res) {
        BitmapFactory.Options dimensions = new BitmapFactory.Options();
        dimensions.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), res, dimensions);

        Point size = new Point(dimensions.outWidth, dimensions.outHeight);
        return size;
    }

    public static Typeface getBoldFont(Context context) {
        // The font file path is "fonts/" followed by the name in a string resource; loading is
        // delegated to CustomFontTextView.getTypeface.
        return CustomFontTextView.getTypeface("fonts/" + context.getString(R.string.font_name_bold),
                context);
    }

    public static Typeface getDefaultFont(Context context) {
        return CustomFontTextView.getTypeface("fonts/" + context.getString(R.string.font_name),
                context);
    }

    /**
     * Stores images as files/bitmaps/<key>.png. When the file is missing, the image is downloaded
     * and saved; a failed download returns null and writes nothing. When the file exists, it is
     * decoded, and a file that fails to decode or read is deleted so the next call downloads it
     * again. It does disk and network work, so it belongs on a background thread.
     */
    public static Bitmap getLocallySavedRemoteImage(@NonNull final Context context, @NonNull final String key, @NonNull final String url) {
        File storageDir = new File(context.getFilesDir(), "bitmaps");
        File file = new File(storageDir, key + ".png");

        Bitmap bitmap = null;
        if (!file.exists()) {
            bitmap = getBitmapFromURL(url);
            if (bitmap == null) {
                return null;
            }

            // Saves under the same key, so the next call finds the file and skips the download.
            saveBitmapToFilesDir(bitmap, context, "" + key);
        } else {
            try {
                FileInputStream fis = new FileInputStream(file);
                try {
                    // The buffer is sized from the file length, and the file is read with a single
                    // call before decoding from memory.
                    byte[] b = new byte[(int) file.length()];
                    fis.read(b, 0, b.length);
                    bitmap = BitmapFactory.decodeByteArray(b, 0, b.length);
                } finally {
                    try {
                        fis.close();
                    } catch (IOException ignored) {
                    }
                }
                if (bitmap == null) {
                    file.delete();
                }
            } catch (FileNotFoundException e) {
                // A missing file here only prints the stack trace, and the method returns null.
                e.printStackTrace();
            } catch (IOException e) {
                if (file.exists()) {
                    file.delete();
                }
            }
        }

        return bitmap;
    }

    public static Drawable getMaskDrawable(Context context, int drawableId, int maskId,
                                           int maskType) {

        // Both drawables and the mask type are passed to AlphaDrawable, which does the combining.
        return new AlphaDrawable(context.getResources().getDrawable(drawableId), context
                .getResources().getDrawable(maskId), maskType);
    }

    public static Typeface getRegularFont(Context context) {
        return CustomFontTextView.getTypeface(
                "fonts/" + context.getString(R.string.font_name_regular), context);
    }

    /**
     * setTextSize with a single float reads the value as sp, unlike addAlternativeButtonStyle,
     * which uses pixels.
     */
    public static TextView getRegularTextView(Context context, String text, float fontSize) {
        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setTypeface(getDefaultFont(context));
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(fontSize);

        return textView;
    }

    @IntRange(from = 0, to = Integer.MAX_VALUE)
    public static int getStatusBarHeight(@NonNull Context context) {
        int result = 0;

        // Looks up the system dimen by name in the "android" package. getIdentifier returns 0 when
        // no such resource exists, so the height stays 0 in that case.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }

        return result;
    }

    /**
     * Resolves the theme attribute, following references, and converts its dimension data into
     * whole pixels using the current display metrics. The attribute is expected to resolve to a
     * dimension.
     */
    public static int getStyledAttributePixelSize(Context context, int attribute) {
        TypedValue value = new TypedValue ();
        context.getTheme ().resolveAttribute (attribute, value, true);

        return TypedValue.complexToDimensionPixelSize(value.data, context.getResources().getDisplayMetrics());
    }

    /**
     * Copies part of the view's drawing cache. The region spans the full view width, starts at row
     * x, and is y pixels tall; for example, x=100 and y=400 copies rows 100 to 499. That region
     * has to fit inside the cached bitmap. The drawing cache is disabled and recycled afterwards,
     * so only the copy survives.
     */
    public static Bitmap getViewAsBitmap(View what, int x, int y) {
        what.setDrawingCacheEnabled(true);
        what.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        Bitmap drawingCache = what.getDrawingCache();

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;

        Bitmap viewBitmap = Bitmap.createBitmap(drawingCache, 0, x, what.getWidth(), y);
        what.setDrawingCacheEnabled(false);
        drawingCache.recycle();

        return viewBitmap;
    }

    public static int getWidth(@NonNull Context context, @DrawableRes int res) {
        // Returns the drawable's intrinsic width in pixels for the current density.
        return context.getResources().getDrawable(res).getIntrinsicWidth();
    }

    public static int getWidthTextView(String text, float fontSize) {
        return getWidthTextView(text, fontSize, Typeface.DEFAULT);
    }

    /**
     * fontSize is in pixels, because Paint works in pixels. getTextBounds measures the tight glyph
     * box, so the width can differ slightly from the advance width of the text.
     */
    public static int getWidthTextView(String text, float fontSize, Typeface tf) {
        Paint p = new Paint();
        Rect textBounds = new Rect();
        p.setTypeface(tf);
        p.setTextSize(fontSize);
        p.getTextBounds(text, 0, text.length(), textBounds);

        return textBounds.width();
    }

    /**
     * Linear interpolation with no clamping: factor 0 gives from, 1 gives to, and 0.25 between 10
     * and 20 gives 12.5. Factors outside 0..1 extrapolate.
     */
    public static float interpolate(float factor, float from, float to) {
        return from + factor * (to - from);
    }

    public static long interpolate(float factor, long from, long to) {
        // The scaled difference is truncated before from is added, so factor 0.5 from 0 to 5 gives
        // 2, not 2.5.
        return (long) (factor * (to - from)) + from;
    }

    public static boolean isRTL(@NonNull Context context) {
        // Layout direction exists only from API 17 on; earlier versions always report
        // left-to-right.
        return (Build.VERSION.SDK_INT >= 17 &&
                context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL);
    }

    private static boolean isRTL(@NonNull Locale locale) {
        // Classifies by the bidirectional type of the first character of the locale's display
        // name, which is written in the default locale's language. Both right-to-left classes
        // count.
        final byte directionality = Character.getDirectionality(locale.getDisplayName().charAt(0));
        return directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT ||
                directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC;
    }

    /**
     * Extracts the source id from a bitmap or nine-patch drawable xml
     * <p/>
     * <bitmap xmlns:android="http://schemas.android.com/apk/res/android"
     * android:src="resId" />
     *
     * @param context Context
     * @param resId   Resource ID
     * @return Resource ID
     */
    private static int resIDFromXML(Context context, int resId) {
        XmlResourceParser xrp = null;
        int result = 0;
        try {
            // getXml throws for resources that are not XML, such as plain image files; that path
            // returns 0 with no logging.
            xrp = context.getResources().getXml(resId);
        } catch (Exception e) {
            return result;
        }
        try {
            int eventType;
            eventType = xrp.next();
            // Scans the whole document rather than stopping at the first match, so when several
            // bitmap or nine-patch tags are present, the last one that parses wins.
            while (eventType != XmlResourceParser.END_DOCUMENT) {
                if (eventType == XmlResourceParser.START_TAG) {
                    final String elementName = xrp.getName();
                    if (elementName.equals("bitmap") || elementName.equals("nine-patch")) {
                        try {
                            // In compiled resource XML, a reference attribute reads back as "@"
                            // followed by the decimal id, so stripping "@" leaves a number. A
                            // missing src or a non-numeric value throws, is printed, and leaves
                            // result unchanged.
                            result = Integer.parseInt(getAttributes(xrp).get("src").replace("@",
                                    ""));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                eventType = xrp.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Releases the parser on every path once parsing began, including after parse errors.
            xrp.close();
        }
        Log.d("parse", "ResId: " + resId);
        Log.d("parse", "ResId from XML: " + result);
        return result;
    }

    /**
     * preRotate turns the bitmap around its origin, and createBitmap sizes the output to the
     * rotated bounding box; for example, 100x50 rotated 90 degrees becomes 50x100. Filtering is
     * off, so odd angles give jagged edges. The original is left for the caller.
     */
    public static Bitmap rotateBitmap(Context context, Bitmap original,
                                      float rotationDegrees) {

        // Create new matrix for rotating
        Matrix rotateMatrix = new Matrix();
        rotateMatrix.preRotate(rotationDegrees);

        // Create modified bitmap
        Bitmap flippedCopy = Bitmap.createBitmap(original, 0, 0, original
                .getWidth(), original.getHeight(), rotateMatrix, false);

        return flippedCopy;
    }

    /**
     * Same flow as flipDrawable: decode, transform, recycle the decoded source, and wrap the
     * result with the display's resources.
     */
    public static Drawable rotateDrawable(Context context, int drawableId,
                                          float rotationDegrees) {

        Bitmap original = decodeResource(context, drawableId);
        Bitmap rotated = rotateBitmap(context, original, rotationDegrees);
        original.recycle();

        return new BitmapDrawable(context.getResources(), rotated);
    }

    /**
     * Save bitmap to files dir as png
     *
     * @param bitmap
     * @return String path
     */
    public static String saveBitmapToFilesDir(@NonNull Bitmap bitmap, @NonNull Context context, @NonNull String key) {
        File storageDir = new File(context.getFilesDir(), "bitmaps");

        if (!storageDir.exists()) {
            storageDir.mkdirs();
        }

        File file = new File(storageDir, key + ".png");

        if (file.exists()) {
            file.delete();
        }

        try {
            file.createNewFile();
            FileOutputStream bos = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
            bos.flush();
            bos.close();

        } catch (Exception e) {
            e.printStackTrace(System.err);
        }

        return file.getAbsolutePath();
    }

    /**
     * Saves a part of the view as a png screenshot in the cache dir
     *
     * @param what
     * @param context
     * @param x
     * @param y
     * @return String path
     */
    public static String saveViewAsImage(View what, Context context, int x, int y) {

        Bitmap viewBitmap = getViewAsBitmap(what, x, y);

        File storageDir = new File(context.getCacheDir(), "images");

        if (!storageDir.exists()) {
            storageDir.mkdirs();
        }

        File file = new File(storageDir, "screenshot.png");

        if (file.exists()) {
            file.delete();
        }

        try {
            file.createNewFile();
            FileOutputStream bos = new FileOutputStream(file);
            viewBitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
            bos.flush();
            bos.close();

        } catch (Exception e) {
            e.printStackTrace(System.err);
        }

        viewBitmap.recycle();

        return file.getAbsolutePath();
    }

    public static void setImageBitmapForViewMultiRes(@NonNull final Context context, @NonNull final ImageView imageView, @NonNull final String filePrefix,
                                                     @NonNull final String filenameLdpi, @NonNull final String filenameMdpi, @NonNull final String filenameHdpi,
                                                     @NonNull final String filenameXhdpi, @NonNull final String url, @NonNull final String key, @NonNull final String id) {
        // A cached bitmap is shown at once, but the background task below still runs, then reloads
        // from disk or network and re-caches the image.
        Bitmap cached = getBitmapFromCache(key + id);
        if (cached != null) {
            imageView.setImageBitmap(cached);
        }

        new AsyncTask<Void, Void, BitmapDrawable>() {

            @Override
            protected BitmapDrawable doInBackground(Void... params) {
                Bitmap bm;
                // Only exact ldpi, mdpi and hdpi densities get their own files; every other
                // density, including xhdpi and higher, uses the xhdpi file. The file key is
                // filePrefix, a density word and id, and the URL is url with the file name
                // appended directly, so url must already end with a separator.
                switch (context.getResources().getDisplayMetrics().densityDpi) {
                    case DisplayMetrics.DENSITY_LOW:
                        bm = getLocallySavedRemoteImage(context, filePrefix + "_low_" + id, url + filenameLdpi);
                        break;
                    case DisplayMetrics.DENSITY_MEDIUM:
                        bm = getLocallySavedRemoteImage(context, filePrefix + "_medium_" + id, url + filenameMdpi);
                        break;
                    case DisplayMetrics.DENSITY_HIGH:
                        bm = getLocallySavedRemoteImage(context, filePrefix + "_high_" + id, url + filenameHdpi);
                        break;
                    default:
                        bm = getLocallySavedRemoteImage(context, filePrefix + "_xhigh_" + id, url + filenameXhdpi);
                }

                // The cache key is key plus id, matching the lookup above; a null bitmap is
                // ignored by cacheBitmap.
                FeoGraphicsHelper.cacheBitmap(key + id, bm);
                return (bm == null) ? null : new BitmapDrawable(context.getResources(), bm);
            }

            @Override
            protected void onPostExecute(BitmapDrawable bitmapDrawable) {
                if (bitmapDrawable != null) {
                    imageView.setImageDrawable(bitmapDrawable);
                }
            }
        }.execute();
    }

    /**
     * Installs a touch listener that consumes every event when interactive is false and passes
     * events on when it is true. The listener is set on the view and recursively on each current
     * child, replacing any touch listener they had. Children added later are not affected.
     */
    public static void setInteractive(@NonNull final View view, final boolean interactive) {
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return !interactive;
            }
        });

        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setInteractive(group.getChildAt(i), interactive);
            }
        }
    }

    public static void setShadow(TextView text, int shadowColor) {
        // The shadow radius is 1, the horizontal offset 0.8 and the vertical offset 1, each given
        // in dp and converted with DpHelper, so every colour style above shares this geometry.
        text.setShadowLayer(DpHelper.dipsToFloatPixels(1, text.getContext())
                , DpHelper.dipsToFloatPixels(0.8f, text.getContext())
                , DpHelper.dipsToFloatPixels(1, text.getContext())
                , shadowColor);
    }

    /**
     * Returns null when the activity is finishing; otherwise the caller owns the dialog and is
     * responsible for dismissing it.
     */
    public static ProgressDialog showDismissableProgressDialog(@NonNull final Activity activity) {
        if (!activity.isFinishing()) {
            return ProgressDialog.show(activity, "", activity.getResources().getString(
                    R.string.general_loading));
        }

        return null;
    }

    public static void showProgressDialog(final Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }

        // The dialog is dismissed automatically 250 ms later on the main looper.
        // IllegalArgumentException is ignored because it occurs when the dialog's window has
        // already been detached, for example after the activity was destroyed.
        final ProgressDialog progressDialog = ProgressDialog.show(activity, "",
                activity.getResources().getString(R.string.general_loading));

        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    progressDialog.dismiss();
                } catch (IllegalArgumentException ignored) {
                }
            }
        }, 250);
    }

    // In-memory bitmap cache using an eighth of the available memory, sized in kilobytes
    private static final LruCache<String, Bitmap>sBitmapCache;
    static {
        // Runtime.maxMemory is in bytes, so dividing by 1024 gives kilobytes, the same unit sizeOf
        // returns. A 256 MB heap gives 262144 KB, and the cache then holds 32768 KB.
        final int MAX_MEMORY = (int)(Runtime.getRuntime().maxMemory() / 1024);
        final int CACHE_SIZE = MAX_MEMORY / 8;

        sBitmapCache = new LruCache<String, Bitmap>(CACHE_SIZE) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Counts each entry by its pixel bytes, rounded down to whole kilobytes. A
                // 1000x1000 ARGB_8888 bitmap uses 4,000,000 bytes and counts as 3906, while a
                // bitmap under 1 KB counts as 0.
                return value.getByteCount() / 1024;
            }
        };
    }

    public static void cacheBitmap(String key, Bitmap bm) {
        // LruCache rejects null keys and values, so these are dropped silently. Putting an
        // existing key replaces the older entry, and eviction only drops the reference without
        // recycling the bitmap.
        if (key == null || bm == null) {
            return;
        }

        sBitmapCache.put(key,bm);
    }
}
