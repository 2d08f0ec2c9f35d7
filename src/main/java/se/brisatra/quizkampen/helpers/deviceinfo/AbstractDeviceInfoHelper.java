/*
 * Holds the advertising id for the singleton device-info helper. The id is cached in a static
 * field and backed by a private SharedPreferences file, so it survives restarts. getId reads the
 * cache and then the file, while setId and clearId write to both. Every preferences access goes
 * through mContext, which useContext must have set first.
 */
package se.brisatra.quizkampen.helpers.deviceinfo;

import android.content.Context;
import android.os.Build;

public abstract class AbstractDeviceInfoHelper {

    final static Object LOCK = new Object();
    volatile static AbstractDeviceInfoHelper instance;
    private static final String PREF_FILE = "ad_id";

    private static String advertisingId = null;
    Context mContext;

    AbstractDeviceInfoHelper() {
    }

    public void clearId() {
        advertisingId = null;
        // commit writes synchronously, and clear removes every key in this file, not just the id.
        mContext.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE).edit().clear().commit();
    }

    public abstract void getAdId();

    public final String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        String device;

        // Avoids repeating the manufacturer when the model already starts with it, and the check
        // is case-sensitive. With "abc" on SDK 23, model "abc 5" gives "abc 5|23", while "Z1"
        // gives "abc|Z1|23".
        if (model.startsWith(manufacturer)) {
            device = model;
        } else {
            device = manufacturer + "|" + model;
        }

        return device + "|" + Build.VERSION.SDK_INT;
    }

    public String getId() {
        if (advertisingId != null) {
            return advertisingId;
        }

        advertisingId = mContext.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE).getString("id", null);
        return advertisingId;
    }

    final boolean hasId() {
        // Short-circuits on the cached value; otherwise getId also loads the stored id into the
        // cache.
        return advertisingId != null || getId() != null;
    }

    public void setId(String adId) {
        advertisingId = adId;
        mContext.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE).edit().putString("id", adId).apply();
    }

    void useContext(Context context) {
        // A null argument leaves the previous context in place.
        if (context != null) {
            mContext = context;
        }
    }
}
