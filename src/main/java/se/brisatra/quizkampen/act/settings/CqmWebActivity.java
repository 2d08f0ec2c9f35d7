/*
 * Runs a web search for the intent's "query" extra inside a WebView, drawn over a window
 * background decoded from the intent's "screenshot" bytes. A progress dialog appears before the
 * first load and is dismissed when a page finishes with no pending override, or when the activity
 * is destroyed. Touch listeners swap the bottom bar between rotated pressed and not-pressed
 * bitmaps; holding the tap area fades the web view out and releasing fades it back in. The back
 * button starts dimmed and disabled, and the WebViewClient re-enables or re-dims it whenever back
 * navigation availability changes after a page load.
 */
package se.brisatra.quizkampen.act.settings;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewCompat;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import se.brisatra.quizkampen.act.base.QkBackgroundActivity;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.ViewHelper;
import se.brisatra.quizkampen.views.AnimationFactory;

public class CqmWebActivity extends QkBackgroundActivity {


	//region Constants and Members
	private static final String GOOGLE_URL = "https://google.com/search?q=";

	private ProgressDialog mProgressDialog;
	private WebView mWebView;
	private ImageButton mBackButton;
	//endregion


	//region LifeCycle
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_cqmweb);

		// Shown before loading starts so it covers the first page; both
		// CqmWebViewClient.onPageFinished and onDestroy may dismiss it.
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage(getString(R.string.general_loading));
		mProgressDialog.show();

		mWebView = (WebView) findViewById(R.id.webview);
		// Set before loadUrl so the initial search and its redirects already pass through this
		// client.
		mWebView.setWebViewClient(new CqmWebViewClient());
		// Spaces become '+' as in a query string and other reserved characters are percent-encoded;
		// the "query" extra must be present.
		mWebView.loadUrl(GOOGLE_URL + Uri.encode(getIntent().getStringExtra("query"), " ").replace(" ", "+"));

		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setUserAgentString("Mozilla/5.0 (Linux; Android 5.1.1; Nexus 5 Build/LMY48B; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/43.0.2357.65 Mobile Safari/537.36");
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setUserAgentString("Mozilla/5.0 (Linux; Android 5.1.1; Nexus 5 Build/LMY48B; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/43.0.2357.65 Mobile Safari/537.36");

		final LinearLayout bottomBar = (LinearLayout) findViewById(R.id.bottomtoolbar);
		Bitmap bitmap1 = BitmapFactory.decodeResource(getResources(), R.drawable.questions_tap_hold_bg);
		// The one 180-degree matrix is reused for both bitmaps, so the pressed and not-pressed
		// images are flipped alike; the filter flag in createBitmap smooths the transform.
		final Matrix matrix = new Matrix();
		matrix.postRotate(180f);
		final BitmapDrawable notPressed = new BitmapDrawable(getResources(), Bitmap.createBitmap(bitmap1, 0, 0, bitmap1.getWidth(), bitmap1.getHeight(), matrix, true));
		Bitmap bitmap2 = BitmapFactory.decodeResource(getResources(), R.drawable.questions_tap_hold_bg_down);
		final BitmapDrawable pressed = new BitmapDrawable(getResources(), Bitmap.createBitmap(bitmap2, 0, 0, bitmap2.getWidth(), bitmap2.getHeight(), matrix, true));
		if (bottomBar != null) {
			ViewHelper.setBackgroundCompat(bottomBar, notPressed);
		}

		final LinearLayout fragmentContainer = (LinearLayout) findViewById(R.id.tap_to_show);
		fragmentContainer.setGravity(Gravity.BOTTOM);
		if (fragmentContainer != null) {
			// Returning true for every event keeps the whole gesture here; down shrinks the view
			// to 95% and shows the pressed bar, while up and cancel both restore scale and
			// background, so a gesture cancelled by the parent doesn't leave it pressed.
			fragmentContainer.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent event) {
					switch (event.getAction()) {

						case MotionEvent.ACTION_DOWN:
							AnimationFactory.fadeOut(mWebView);
							setUnifiedScale(view, 0.95f);
							ViewHelper.setBackgroundCompat(bottomBar, pressed);
							break;
						case MotionEvent.ACTION_UP:
							AnimationFactory.fadeIn(mWebView);
							setUnifiedScale(view, 1);
							ViewHelper.setBackgroundCompat(bottomBar, notPressed);
							break;
						case MotionEvent.ACTION_CANCEL:
							AnimationFactory.fadeIn(mWebView);
							setUnifiedScale(view, 1f);
							ViewHelper.setBackgroundCompat(bottomBar, notPressed);
							break;
					}
					return true;
				}
			});
		}

		// With zero duration and fill before and after, this dims the button to 40% at once and
		// keeps it dimmed, matching the disabled state until the client animates it.
		Animation alpha = new AlphaAnimation(1F, 0.4F);
		alpha.setFillEnabled(true);
		alpha.setFillAfter(true);
		alpha.setFillBefore(true);
		alpha.setDuration(0);

		mBackButton = (ImageButton) findViewById(R.id.web_back);
		if (mBackButton != null) {
			mBackButton.startAnimation(alpha);
			mBackButton.setEnabled(false);
			// Because this listener consumes every event, the normal click path is bypassed; the
			// click runs only here, on release, while the button is enabled.
			mBackButton.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent event) {
					switch (event.getAction()) {

						case MotionEvent.ACTION_DOWN:
							setUnifiedScale(view, 0.95f);
							ViewHelper.setBackgroundCompat(bottomBar, pressed);
							break;
						case MotionEvent.ACTION_UP:
							if (view.isEnabled()) {
								view.performClick();
							}
							setUnifiedScale(view, 1);
							ViewHelper.setBackgroundCompat(bottomBar, notPressed);
							break;
						case MotionEvent.ACTION_CANCEL:
							setUnifiedScale(view, 1f);
							ViewHelper.setBackgroundCompat(bottomBar, notPressed);
							break;
					}
					return true;
				}
			});
		}
	}

	@Override
	protected void onDestroy() {
		// No finished page may have dismissed the dialog yet, so it is closed here before the
		// window goes away.
		if (mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Requires the "screenshot" extra; it is decoded over its full length and reapplied each
		// time the activity starts.
		byte[] byteArray = getIntent().getByteArrayExtra("screenshot");
		Bitmap bitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
		BitmapDrawable color = new BitmapDrawable(getResources(), bitmap);

		getWindow().setBackgroundDrawable(color);
	}

	public void webViewBackClick(@NonNull View view) {
		// Does nothing when the WebView has no history to return to.
		if (mWebView.canGoBack()) {
			mWebView.goBack();
		}
	}

	private void setUnifiedScale(@NonNull View view, float scale) {
		ViewCompat.setScaleX(view, scale);
		ViewCompat.setScaleY(view, scale);
	}
	//endregion


	private class CqmWebViewClient extends WebViewClient {

		/**
		 * Caches the last seen canGoBack(); starting false matches the initially disabled button,
		 * so the fade runs only on a real change.
		 */
		private boolean wasAbleToGoBack;
		/**
		 * True from an override until the next page starts; while true, onPageFinished neither
		 * dismisses the dialog nor touches the back button.
		 */
		private boolean isRedirected;

		@Override
		public void onPageFinished(WebView view, String url) {
			if (!isRedirected) {
				if (mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}

				if (wasAbleToGoBack != mWebView.canGoBack()) {
					wasAbleToGoBack = mWebView.canGoBack();

					// Back navigation availability changed; update the back button
					AlphaAnimation alpha;
					if (wasAbleToGoBack) {
						mBackButton.setEnabled(true);
						alpha = new AlphaAnimation(0.4F, 1F);
					} else {
						mBackButton.setEnabled(false);
						alpha = new AlphaAnimation(1F, 0.4F);
					}
					alpha.setDuration(500);
					alpha.setFillEnabled(true);
					alpha.setFillAfter(true);
					alpha.setFillBefore(true);

					mBackButton.startAnimation(alpha);
				}
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Clears the flag so the page that follows an override is treated as a real finish:
			// tapping a result sets it true, this start resets it, and that page's finish then
			// updates the button.
			isRedirected = false;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Loading the URL in this same view keeps navigation inside the activity; returning
			// true tells the WebView the load was already handled.
			view.loadUrl(url);
			isRedirected = true;
			return true;
		}
	}
}
