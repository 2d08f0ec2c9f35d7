package se.brisatra.quizkampen.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;

import se.brisatra.quizkampen.act.base.QkBackgroundActivity;
import se.brisatra.quizkampen.act.login.WelcomeScreenActivity;
import se.brisatra.quizkampen.connection.callback.QkErrorDialogAgnosticErrorTriggersDialogCallback;
import se.brisatra.quizkampen.connection.client.QkApiWrapper;

/**
 * A Helper class that provides methods which handles missing values of the Enterprise settings
 * along with convenience methods to help setup designs of Enterprise.
 */
public final class QkEnterpriseConfigurationHelper {
    private static final Object LOCK = new Object();
    private static final String SP_ENTERPRISE_CONFIG = "enterprise_config";
    private static final String ENTERPRISE_SETTINGS_KEY_COMPANY_LOGO_URL = "logo";
    private static final String ENTERPRISE_SETTINGS_KEY_COMPANY_NAME = "name";
    private static final String ENTERPRISE_SETTINGS_KEY_TOKEN = "token";
    private static final String ENTERPRISE_SETTINGS_KEY_MAX_TAGLINE_CHARACTERS = "max_tagline_length";
    private static final String ENTERPRISE_CONFIG_KEY_LAST_SERVER_COLOR_INDEX = "ENTERPRISE_CONFIG_KEY_LAST_SERVER_COLOR_INDEX";
    private static final String ENTERPRISE_CONFIG_KEY_CURRENT_CLIENT_COLOR_INDEX = "ENTERPRISE_CONFIG_KEY_CURRENT_CLIENT_COLOR_INDEX";
    private static final String ENTERPRISE_SETTINGS_KEY_DEFAULT_COLOR_SCHEME = "color_scheme";

    private volatile static QkEnterpriseConfigurationHelper mInstance;
    private String mCompanyName;
    private String mCompanyLogoUrl;
    private String mToken;
    private int mDefaultColorSchemeIndex;

    /**
     * Prevents direct instantiation of this class, use getInstance instead.
     *
     */
    private QkEnterpriseConfigurationHelper() {
    }

    /**
     * Used to change the current background to an Enterprise theme. This method also calls any
     * other methods that must follow a background theme change on backgrounds.
     *
     * @param qkActivity   the {@link QkBackgroundActivity} whose background to change.
     * @param colorIndex   an index - greater or equal than 0 - that points to the color scheme to
     *                     change the background to.
     */
    private void changeBackground(@NonNull QkBackgroundActivity qkActivity, int colorIndex) {

        QkSettingsHelper.saveNewBg(qkActivity, colorIndex);
        QkBackgroundActivity.setBackgroundWithPattern(qkActivity);
        qkActivity.setActionbarBG();
    }

    /**
     * Returns the QkEnterpriseConfigurationHelper instance after having checked that the
     * running product is the Enterprise product, creating the instance if none exists yet.
     *
     * @throws IllegalAccessError if attempts are made to retrieve an instance of
     * QkEnterpriseConfigurationHelper while not running the Enterprise product.
     */
    public static QkEnterpriseConfigurationHelper getInstance(@NonNull Context context) {
        if (ProductHelper.getProduct(context) != ProductHelper.PRODUCT_QUIZKAMPEN_ENTERPRISE) {
            throw new IllegalAccessError("Attempted to retrieve Enterprise configuration in a non-Enterprise product.");
        }

        /* We use Double-Checked Locking as it will give us a thread safe singleton pattern while
         * still keeping the amount of synchronized calls to a minimum. It is worth noting that
         * it does come with a few side-effects but as we add the volatile keyword and use a local variable,
         * it should be safe to use this kind of locking here.
         * This does allow us to save time when the variable has already been instantiated. We also
         * use a static LOCK object due to the fact that even though we do not use the class instance,
         * it makes the code readable as otherwise it shouldn't be visible that intrinsic locking should
         * be saved to the class itself.
         */
        QkEnterpriseConfigurationHelper instance = mInstance;
        if (mInstance == null) {
            synchronized (LOCK) {
                instance = mInstance;
                if (instance == null) {
                    instance = mInstance = new QkEnterpriseConfigurationHelper();
                }
            }
        }
        return instance;
    }

    /**
     * Stores away the Enterprise configuration.
     * Also loads a pre-defined new background to the application, if it hasn't been manually
     * chosen.
     *
     * @param qkActivity  the {@link QkBackgroundActivity} whose background to change.
     * @param jsonSettings the json object containing the settings.
     */
    private void setEnterpriseSettings(@NonNull QkBackgroundActivity qkActivity, @NonNull JSONObject jsonSettings) {
        // Load in the company name
        try {
            mCompanyName = jsonSettings.getString(ENTERPRISE_SETTINGS_KEY_COMPANY_NAME);
        } catch (JSONException e) {
            Log.d(QkEnterpriseConfigurationHelper.class.getName(), e.getClass().getName(), e);
        }

        // Load in the company logo url
        try {
            mCompanyLogoUrl = jsonSettings.getString(ENTERPRISE_SETTINGS_KEY_COMPANY_LOGO_URL);
        } catch (JSONException e) {
            Log.d(QkEnterpriseConfigurationHelper.class.getName(), e.getClass().getName(), e);
        }

        // Load in the current token in the API
        try {
            mToken = jsonSettings.getString(ENTERPRISE_SETTINGS_KEY_TOKEN);
        } catch (JSONException e) {
            Log.d(QkEnterpriseConfigurationHelper.class.getName(), e.getClass().getName(), e);
        }

        // Load in the max tagline character limit.
        try {
            WelcomeScreenActivity.TAGLINE_MAX_LENGTH_CHARACTERS = jsonSettings.getInt(ENTERPRISE_SETTINGS_KEY_MAX_TAGLINE_CHARACTERS);
        } catch (JSONException e) {
            Log.d(QkEnterpriseConfigurationHelper.class.getName(), e.getClass().getName(), e);
        }

        // Load in the default color scheme/background
        try {
            mDefaultColorSchemeIndex = jsonSettings.getInt(ENTERPRISE_SETTINGS_KEY_DEFAULT_COLOR_SCHEME);
            if (!QkSettingsHelper.hasColorSchemeBeenManuallySet(qkActivity)) {
                changeBackground(qkActivity, mDefaultColorSchemeIndex);
            }
        } catch (JSONException e) {
            Log.d(QkEnterpriseConfigurationHelper.class.getName(), e.getClass().getName(), e);
        }
    }

    /**
     * Loads and sets the logo of the company to an ImageView.
     *
     * @param qkActivity the {@link se.brisatra.quizkampen.act.base.QkBackgroundActivity} to pull the settings from.
     * @param into        the {@link android.widget.ImageView} to load the logo into.
     * @param adaptBackgroundColor  true if a color should be pulled out of the top-left pixel of the logo and set
     *                             as the background color of the ImageView, otherwise false.
     */
    public void loadCompanyLogo(@NonNull final QkBackgroundActivity qkActivity, @NonNull ImageView into, boolean adaptBackgroundColor) {
        Runnable runnable = new Runnable() {
            private Context mContext;
            private ImageView mInto;
            private boolean shouldAdaptBackgroundColor;

            private Runnable init(@NonNull Context context, @NonNull ImageView into, boolean adaptBackgroundColor) {
                this.mContext = context;
                this.mInto = into;
                this.shouldAdaptBackgroundColor = adaptBackgroundColor;
                return this;
            }

            @Override
            public void run() {
                ImageCacheHelper.getImageLoader(mContext)
                        .displayImage(mCompanyLogoUrl, mInto, new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build(), new ImageLoadingListener() {

                            @Override
                            public void onLoadingStarted(String imageUri, View view) {
                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            }

                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                mInto.setAdjustViewBounds(true);

                                if (shouldAdaptBackgroundColor) {
                                    final int width = loadedImage.getWidth();
                                    final int height = loadedImage.getHeight();

                                    final int widthMinusOne = width - 1;
                                    final int heightMinusOne = height - 1;

                                    // Retrieve the pixel values along all four edges
                                    int[] edgePixelValues = new int[(widthMinusOne * 2) + (heightMinusOne * 2)];
                                    for (int i = 0; i < widthMinusOne; i++) {
                                        edgePixelValues[i] = loadedImage.getPixel(i, 0);
                                        edgePixelValues[i + widthMinusOne] = loadedImage.getPixel(i, heightMinusOne);
                                    }
                                    int offset = widthMinusOne * 2;
                                    for (int i = 0; i < heightMinusOne; i++) {
                                        edgePixelValues[offset + i] = loadedImage.getPixel(0, i);
                                        edgePixelValues[offset + i + heightMinusOne] = loadedImage.getPixel(widthMinusOne, i);
                                    }

                                    // Pick the color from the top-left pixel
                                    int pixel = loadedImage.getPixel(0, 0);
                                    view.setBackgroundColor(Color.argb(((pixel >> 24) & 0xFF), ((pixel >> 16) & 0xFF), ((pixel >> 8) & 0xFF), (pixel & 0xFF)));
                                }
                            }

                            @Override
                            public void onLoadingCancelled(String imageUri, View view) {

                            }

                            private float average(int[] values) {
                                long result = 0;
                                for (int value : values) {
                                    result += value;
                                }

                                return (result / values.length);
                            }
                        });
            }
        }.init(qkActivity, into, adaptBackgroundColor);

        // Load in the company logo url if missing and then run the runnable
        if (TextUtils.isEmpty(mCompanyLogoUrl)) {
            loadEnterpriseSettings(qkActivity, runnable);
        } else {
            runnable.run();
        }
    }

    /**
     * Loads the company name as the text into the provided TextView.
     *
     * @param qkActivity the {@link se.brisatra.quizkampen.act.base.QkBackgroundActivity} to pull the settings from.
     * @param into        the {@link TextView} to set the text on.
     */
    public void loadCompanyName(@NonNull final QkBackgroundActivity qkActivity, @NonNull TextView into) {
        Runnable runnable = new Runnable() {
            private TextView mInto;

            private Runnable init(@NonNull TextView into) {
                this.mInto = into;
                return this;
            }

            @Override
            public void run() {
                // Load in the company name as the title
                if (!TextUtils.isEmpty(mCompanyName)) {
                    FeoGraphicsHelper.addEnterpriseLogoTextStyle(qkActivity, mInto);
                    mInto.setText(mCompanyName.toUpperCase(Locale.ENGLISH));
                }
            }
        }.init(into);

        // Load in the company name as the title if missing and then run the runnable
        if (TextUtils.isEmpty(mCompanyName)) {
            loadEnterpriseSettings(qkActivity, runnable);
        } else {
            runnable.run();
        }
    }

    /**
     * Loads the Enterprise related settings from the server and stores them into fields of the
     * mInstance.
     *
     * @param qkActivity   the {@link se.brisatra.quizkampen.act.base.QkBackgroundActivity} to pull the settings from.
     * @param onLoaded     the {@link Runnable} that should be run when loading the Enterprise
     *                     settings have finished. Can be null if nothing should be run.
     */
    public void loadEnterpriseSettings(@NonNull final QkBackgroundActivity qkActivity, @Nullable final Runnable onLoaded) {
        final QkApiWrapper qkApiWrapper = QkApiWrapper.getInstance(qkActivity);
        qkApiWrapper.getEnterpriseSettings().enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(qkActivity) {
            private Runnable mOnLoad;
            private QkBackgroundActivity mQkBackgroundActivity;

            private Callback<JSONObject> init(@NonNull QkBackgroundActivity qkActivity, Runnable onLoad) {
                this.mQkBackgroundActivity = qkActivity;
                this.mOnLoad = onLoad;
                return this;
            }

            @Override
            protected void onApiSuccess(@NonNull JSONObject result) {
                setEnterpriseSettings(mQkBackgroundActivity, result);

                // Fire off the onLoaded runnable if any is provided
                if (mOnLoad != null) {
                    mOnLoad.run();
                }
            }
        }.init(qkActivity, onLoaded));
    }

    /**
     * Tokenizes a url by appending the token as a GET parameter, joined with '&'.
     *
     * @param url the url which to add GET parameters to.
     * @return the original url with added GET parameters for token.
     */
    @NonNull
    public String tokenizeUrl(@NonNull String url) {
        if (!TextUtils.isEmpty(mToken)) {
            return String.format(Locale.ENGLISH, "%s%s&%s=%s", url, url.contains("?") ? "" : "?", ENTERPRISE_SETTINGS_KEY_TOKEN, mToken);
        } else {
            return url;
        }
    }

    /**
     * Tokenizes a url by appending the token as a GET parameter.
     *
     * @param url the url which to add GET parameters to.
     * @param appendWithAmpersand true to join the token with '&', false to add it directly as the
     *                            first GET parameter
     * @return the original url with added GET parameters for token.
     */
    @NonNull
    public String tokenizeUrl(@NonNull String url, boolean appendWithAmpersand) {
        if (!TextUtils.isEmpty(mToken)) {
            if (appendWithAmpersand) {
                return tokenizeUrl(url);
            } else {
                return String.format(Locale.ENGLISH, "%s%s%s=%s", url, url.contains("?") ? "" : "?", ENTERPRISE_SETTINGS_KEY_TOKEN, mToken);
            }
        } else {
            return url;
        }
    }
}
