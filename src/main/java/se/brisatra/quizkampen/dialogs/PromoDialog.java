/*
 * Turns a promo JSON object into a dialog with a downloaded background image and one action
 * button. The button logs a promo_clicked event and opens the action URL. The body view is built
 * once in the constructor, which also starts loading the image on an AsyncTask. showPopup displays
 * the body only when isReady() holds, that is, once the image task has finished or the promo is
 * forceful. Forceful promos use show() with no close control; others get a close control and
 * showWithCountDown with the promo's countdown. A promo_shown event is logged each time the dialog
 * is displayed.
 */
package se.brisatra.quizkampen.dialogs;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.InputStream;
import java.net.URL;

import org.json.JSONObject;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.dialogs.custom.CustomDialog;
import se.brisatra.quizkampen.helpers.BigQueryEventsHelper;
import se.brisatra.quizkampen.helpers.bigquery.BigQueryLoggerDelegateProvider;
import se.brisatra.quizkampen.views.ImageShrinkTitleButton2;

public class PromoDialog {

  /**
   * Public key name; it is not read anywhere in this class.
   */
  public static final String KEY_FULLSCREEN_PROMOS = "fullscreen_promos";

  /**
   * Image height is its width times this ratio; for example, a 500 px wide image is 700 px tall.
   */
  private static final float BACKGROUND_IMAGE_HEIGHT_RATIO = 1.4F;
  /**
   * Set on the UI thread in onPostExecute, even when the download failed and the bitmap is null.
   */
  private boolean isBackgroundImageLoaded = false;
  /**
   * Replaced by the context given to showPopup, so later clicks and logging use whichever context
   * last showed the popup.
   */
  private Context mContext;
  private String mActionUrl;
  private String mActionText;
  private String mTitle;
  private String mDescription;
  private long mPromoId;
  private int mCountdown;
  private boolean isForceful;
  private String mImageUrl;
  private RelativeLayout dialogBody;
  public PromoDialog(Context context, JSONObject promoProperties) {
    mContext = context;

    // The opt getters of org.json do not throw on missing keys: absent strings become "", and
    // absent numbers and flags become 0 or false.
    mActionText = promoProperties.optString("action_text");
    mTitle = promoProperties.optString("title");
    mDescription = promoProperties.optString("description");
    mPromoId = promoProperties.optLong("promo_id");
    mCountdown = promoProperties.optInt("countdown");
    isForceful = promoProperties.optBoolean("is_forceful");
    mActionUrl = promoProperties.optString("action_url");

    mImageUrl = promoProperties.optString("image_background_url");

    dialogBody = createBodyView();
  }

  private RelativeLayout createBodyView() {

    Point size = new Point();
    WindowManager w = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
    w.getDefaultDisplay().getSize(size);

    // Width is 76% of the shorter screen side, capped at 850 px. A 1080×1920 screen gives 820 px
    // wide and 1148 tall; a 1440 short side gives 1094.4, capped to 850 wide and 1190 tall.
    int minDimension = Math.min(size.x, size.y);
    int promoImageWidth = (int) Math.min(minDimension * 0.76F, 850.0F);

    int promoImageHeight = (int) (promoImageWidth * BACKGROUND_IMAGE_HEIGHT_RATIO);

    RelativeLayout relativeLayout = new RelativeLayout(mContext);

    ImageView imageView = new ImageView(mContext);

    // A fixed id lets the button's ALIGN_BOTTOM rule refer to the image.
    imageView.setId(22121);

    FrameLayout.LayoutParams frameParams =
        new FrameLayout.LayoutParams(promoImageWidth, promoImageHeight);

    relativeLayout.addView(imageView, frameParams);

    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

    if (mDescription != null) {
      imageView.setContentDescription(mDescription);
    }

    // The button is half the image width. For an 820 px image, that gives a 410 px button with
    // text capped at 410/6 = 68.
    ImageShrinkTitleButton2 button =
        new ImageShrinkTitleButton2(
            mContext,
            mActionText,
            null,
            promoImageWidth / 2,
            R.drawable.green_button_selector,
            R.drawable.game_green_button_medium_down,
            false);

    button.titleTextView.setText(mActionText);
    button.addGreenStyle();
    button.width = promoImageWidth / 2;
    button.setMaxSizeOfText(promoImageWidth / 2 / 6);

    button.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            BigQueryEventsHelper.logEvent(BigQueryLoggerDelegateProvider.newLogger(mContext), "promo_clicked", null, mActionUrl);
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(mActionUrl));
            mContext.startActivity(i);
          }
        });

    RelativeLayout.LayoutParams buttonParams =
        new RelativeLayout.LayoutParams(promoImageWidth / 2, ViewGroup.LayoutParams.WRAP_CONTENT);
    buttonParams.addRule(RelativeLayout.ALIGN_BOTTOM, imageView.getId());
    buttonParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
    // A bottom margin of one fifth of the button width lifts it off the image's lower edge; a 410
    // px button gives 82 px.
    buttonParams.setMargins(0, 0, 0, promoImageWidth / 2 / 5);

    // Started before the view is returned. Completion only sets isBackgroundImageLoaded and does
    // not show the popup by itself.
    new LoadBackgroundImage(imageView).execute(mImageUrl);

    relativeLayout.setLayoutParams(
        new RelativeLayout.LayoutParams(promoImageWidth, promoImageHeight));

    relativeLayout.addView(button, buttonParams);

    return relativeLayout;
  }

  public String getActionUrl() {
    return mActionUrl;
  }

  public long getPromoId() {
    return mPromoId;
  }

  public boolean isReady() {
    // Forceful promos count as ready without waiting for the image.
    return isForceful || isBackgroundImageLoaded;
  }

  /**
   * Switches to the given context first so the dialog is built with it. If the promo is not ready,
   * the call does nothing and can be repeated later.
   */
  public void showPopup(Context activityContext) {
    if (mContext != activityContext) {
      mContext = activityContext;
    }
    if (!isReady()) {
      return;
    }

    // The same body view is reused across calls, so it is removed from any earlier parent before
    // being attached to the new dialog, since a view can have only one parent.
    if (dialogBody.getParent() != null) {
      ((ViewGroup) dialogBody.getParent()).removeView(dialogBody);
    }

    CustomDialog promoDialog =
        new CustomDialog.Builder(mContext)
            .withTitle(mTitle)
            .setShowClose(!isForceful)
            .setCancelable(false)
            .withBody(dialogBody)
            .shouldSlideIn()
            .build();
    BigQueryEventsHelper.logEvent(BigQueryLoggerDelegateProvider.newLogger(mContext), "promo_shown", null, mActionUrl);
    if (!isForceful) {
      promoDialog.showWithCountDown(mCountdown);
    } else {
      promoDialog.show();
    }
  }

  /**
   * Downloads and decodes the image from the URL given to execute; any exception is printed and
   * yields a null bitmap.
   */
  private class LoadBackgroundImage extends AsyncTask<String, Void, Bitmap> {
    ImageView imageView;
    boolean showPopupAfterFinished;

    private LoadBackgroundImage(ImageView imageView) {
      this.imageView = imageView;
      showPopupAfterFinished = false;
    }

    @Override
    protected Bitmap doInBackground(String... args) {
      String url = args[0];
      try {
        // try-with-resources closes the stream after decoding; undecodable data makes decodeStream
        // return null.
        try (InputStream in = new URL(url).openStream()) {
          return BitmapFactory.decodeStream(in);
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
      return null;
    }

    @Override
    protected void onPostExecute(Bitmap result) {
      super.onPostExecute(result);
      // Runs on the UI thread. A null result clears the image but still marks loading as finished.
      imageView.setImageBitmap(result);
      isBackgroundImageLoaded = true;
    }
  }
}
