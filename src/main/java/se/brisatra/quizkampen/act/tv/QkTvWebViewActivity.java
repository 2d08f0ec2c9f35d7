/*
 * Shows a web page in a WebView and links it to native code through a JavaScript object named
 * android, which lets the page open an image picker, reset the back-press count, report that it
 * has loaded and close the screen. A picked or captured image is decoded, re-encoded as JPEG,
 * turned into Base64 text and passed to the page's addImg function. If a WebView file-chooser
 * callback is pending, the content URI goes to that callback instead. Once the page has loaded,
 * back presses go to its androidBack function, and links outside the allowed hosts open in another
 * app.
 */
package se.brisatra.quizkampen.act.tv;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import se.brisatra.quizkampen.act.base.QkWebActivity;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.dialogs.custom.CustomDialog;
import se.brisatra.quizkampen.helpers.Base64Helper;

public class QkTvWebViewActivity extends QkWebActivity {
	
	/**
	 * Set only by the page's hasLoaded call; until then back presses close the screen normally.
	 */
	private boolean loaded;
	/**
	 * Counts back presses sent to the page since the last registerBack; lastBackTime holds the
	 * time of the first of them, or 0 after a reset.
	 */
	private int backCounter;
	private long lastBackTime;
	
	private static final int FILECHOOSER_RESULTCODE   = 303;
	private static final int CAMERA_RESULTCODE   = 12;
	
	private Uri tempPath;
	
	/**
	 * Set by QkWebChromeClient when the WebView asks for a file, and cleared once a result is
	 * delivered; while it is null, onActivityResult sends the image to the page as Base64 instead.
	 */
	private ValueCallback<Uri> mUploadMessage; 
	
	public static final int MEDIA_TYPE_IMAGE = 2;
	
	private void enableHTML5AppCache() {
		// 1024 * 1024 * 8 = 8,388,608 bytes of application cache, kept in the app's own cache
		// folder.
		wb.getSettings().setAppCacheMaxSize( 1024*1024*8 );
		wb.getSettings().setAppCachePath( "/data/data/"+ getPackageName() +"/cache" );
		wb.getSettings().setAllowFileAccess( true );
		wb.getSettings().setAppCacheEnabled( true );
		wb.getSettings().setCacheMode( WebSettings.LOAD_DEFAULT );
	}
	
	/** Create a File for saving an image */
	private static File getOutputMediaFile(int type){
	    // Returns null if the Pictures subfolder cannot be created or the type is not
	    // MEDIA_TYPE_IMAGE; otherwise the file name is IMG_ followed by the current time to the
	    // second and .jpg.
	    File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
	              Environment.DIRECTORY_PICTURES), "MyCameraApp");

	    // Create the storage directory if it does not exist
	    if (! mediaStorageDir.exists()){
	        if (! mediaStorageDir.mkdirs()){
	            return null;
	        }
	    }

	    // Create a media file name
	    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
	    File mediaFile;
	    if (type == MEDIA_TYPE_IMAGE){
	        mediaFile = new File(mediaStorageDir.getPath() + File.separator +
	        "IMG_"+ timeStamp + ".jpg");
	    } else {
	        return null;
	    }

	    return mediaFile;
	}
	
	/** Create a file Uri for saving an image */
	private static Uri getOutputMediaFileUri(int type){
	      File mediaFile = getOutputMediaFile(type);
	      return mediaFile == null ? null : Uri.fromFile(mediaFile);
	}

	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	private void setWebViewBackground() {
		wb.setBackgroundColor(Color.parseColor("#2777b5"));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
		}
	}
	
	private void startUploadDialog() {
		
		String useCamera = getResources().getString(R.string.camera);
		String useFile = getResources().getString(R.string.album);
		
		// Offers camera and album as two buttons; each starts its own activity for result, and
		// onActivityResult tells them apart by request code.
		new CustomDialog.Builder(this)
			.withTitle(String.format(Locale.ENGLISH, "%s/%s", useCamera, useFile))
			.withText(R.string.choose_file)
			.addButton(CustomDialog.Builder.ACTION_POSITIVE, useCamera, new View.OnClickListener() {
				
				@Override
				public void onClick(@NonNull View v) {
					useCamera();
				}
			}, true, false)
			.addButton(CustomDialog.Builder.ACTION_POSITIVE, useFile, new View.OnClickListener() {
				
				@Override
				public void onClick(@NonNull View v) {
					chooseFile();
				}
			}, true, false)
			.build()
			.show();
		
	}
	
	public void chooseFile() {
		Intent j = new Intent(Intent.ACTION_GET_CONTENT); 
		j.setType("image/*");
        startActivityForResult(j, FILECHOOSER_RESULTCODE);
	}
	
	@Override
	protected void initWebViews() {
		
        super.initWebViews();
        
        enableHTML5AppCache();
        
        setWebViewBackground();
        
        wb.addJavascriptInterface(new WebAppInterface(this), "android");
        
	}
	
	class QkWebChromeClient extends WebChromeClient { 
        
        /**
         * Each overload stores the WebView's callback before it launches the picker, so
         * onActivityResult returns the chosen URI to that callback; the two-argument form accepts
         * any MIME type, the other two accept only images.
         */
        public void openFileChooser(ValueCallback<Uri> uploadMsg) {  
            mUploadMessage = uploadMsg;
    		Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("image/*");
            startActivityForResult( Intent.createChooser( i, "File Chooser" ), FILECHOOSER_RESULTCODE );
        }

        public void openFileChooser(ValueCallback uploadMsg, String acceptType) {  
            mUploadMessage = uploadMsg;  
            Intent i = new Intent(Intent.ACTION_GET_CONTENT); 
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");
            startActivityForResult( Intent.createChooser( i, "File Browser" ), FILECHOOSER_RESULTCODE);
        } 
     
    	public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {  
    		mUploadMessage = uploadMsg;  
			Intent i = new Intent(Intent.ACTION_GET_CONTENT); 
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("image/*");
           startActivityForResult( Intent.createChooser( i, "File Chooser" ), FILECHOOSER_RESULTCODE );
    	}
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) { 
        // Only successful results from the picker or the camera are handled; any other result
        // leaves this method without effect.
        if(resultCode == RESULT_OK && (requestCode==FILECHOOSER_RESULTCODE || requestCode==CAMERA_RESULTCODE)) 
        { 
            if (null == this.mUploadMessage) 
            {
        		try {
					
            		Bitmap yourSelectedImage;
					// The camera writes to the file whose URI useCamera stored in tempPath, so the
					// image is read from there and not from the returned intent.
					if (requestCode==CAMERA_RESULTCODE) {
						InputStream imageStream = getContentResolver().openInputStream(tempPath);
						try {
							yourSelectedImage = BitmapFactory.decodeStream(imageStream);
						} finally {
							imageStream.close();
						}
	        		} else {
	    				InputStream imageStream = getContentResolver().openInputStream(intent.getData());
	    				try {
	    					yourSelectedImage = BitmapFactory.decodeStream(imageStream);
	    				} finally {
	    					imageStream.close();
	    				}
	        		}
					if (yourSelectedImage == null) {
						return;
					}
					
            		ByteArrayOutputStream baos = new ByteArrayOutputStream(); 
    	        	yourSelectedImage.compress(Bitmap.CompressFormat.JPEG, 100, baos);
    	        	// The bitmap is recycled as soon as its JPEG bytes are in the buffer, because
    	        	// only the encoded text is needed from here on.
    	        	yourSelectedImage.recycle();
    	        	byte[] b = baos.toByteArray(); 
    	        	// NO_WRAP is the flag that keeps Base64 output on one line, which matters
    	        	// because the text is placed inside a single-quoted JavaScript string in the
    	        	// URL below.
    	        	String encodedImage = Base64Helper.encodeToString(b, Base64.NO_WRAP);
    	        	
    	        	wb.loadUrl("javascript:addImg('"+encodedImage+"')");
    				
				} catch (IOException e) {
					e.printStackTrace();
				}
            	
            	return;
            }
 
            // On the callback path the chosen URI is handed over and the field is cleared, so the
            // next result goes to the page again unless a new file request sets the field.
            Uri result = intent == null || resultCode != RESULT_OK ? null : intent.getData(); 
            mUploadMessage.onReceiveValue(result); 
                 
            mUploadMessage = null; 
        } 
    } 
	
	public class WebAppInterface {
	    Context mContext;
	    
	    /** Instantiate the interface and set the context */
	    WebAppInterface(Context c) {
	        mContext = c;
	    }
	    
	    @JavascriptInterface
	    public void uploadFile() {
	    	startUploadDialog();
	    }
	    
	    @JavascriptInterface
	    public void registerBack() {
	    	// Lets the page show that it still answers androidBack; resetting both values stops
	    	// onBackPressed from treating the page as stuck.
	    	lastBackTime = 0;
	    	backCounter = 0;
	    }

	    
	    @JavascriptInterface
	    public void hasLoaded() {
	    	loaded = true;
	    }

	    @JavascriptInterface
	    public void closeActivity() {
	    	QkTvWebViewActivity.this.finish();
	    }
	}
	
	@Override
	public void onBackPressed() {
		
		// The page counts as unresponsive after more than four forwarded presses with no
		// registerBack and over five seconds since the first press. Example: five presses starting
		// at time t leave backCounter at 5 and lastBackTime at t, so a sixth press at t + 6000 ms
		// finds longRunning true and closes the screen normally.
		boolean longRunning = backCounter>4 && lastBackTime>0 && System.currentTimeMillis() - lastBackTime > 5000;
		
		if (loaded && !longRunning) {
			backCounter += 1;
			// Only the first press in a run records its time, so the five-second window is
			// measured from that press.
			if (backCounter == 1) {
				lastBackTime = System.currentTimeMillis();
			}
			wb.loadUrl("javascript:androidBack()");
		} else {
			super.onBackPressed();
		}
	}
	
	@Override
	public void onPageFinishedCallBack() {
		super.onPageFinishedCallBack();
		
		// The background colour is applied again each time a page finishes loading.
		setWebViewBackground();
	}
	
	public void useCamera() {
		Intent imgCap = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
		Uri mImageCaptureUri = getOutputMediaFileUri(MEDIA_TYPE_IMAGE); 
		// If no file can be made for the photo, the camera is not started and nothing happens.
		if (mImageCaptureUri == null) {
			return;
		}
		imgCap.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
		tempPath = mImageCaptureUri;
	    startActivityForResult(imgCap, CAMERA_RESULTCODE);
	}
	
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		
		String host = Uri.parse(url).getHost();
		
		// Allowed hosts stay in this WebView and any other URL is opened through an ACTION_VIEW
		// intent; returning true stops the WebView from loading the URL itself.
		if (isTvHost(host)) {
			view.loadUrl(url);
		} else {
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(i);
		}
		return true;
	}
	
	private static boolean isTvHost(String host) {
		if (host == null) {
			return false;
		}
		String h = host.toLowerCase(Locale.ROOT);
		return h.equals("broadcast.example") || h.endsWith(".broadcast.example") || h.endsWith(".tvpartner.example");
	}
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Keeps the screen on while this activity's window is shown.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

}
