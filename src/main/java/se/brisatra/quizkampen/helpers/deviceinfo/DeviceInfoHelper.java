/*
 * Fetches the advertising id in the background and stores it through the base class, which is
 * reached as a lazily created singleton. getInstance refreshes the context on each call. getAdId
 * starts a fetch only when no id is cached or stored.
 */
package se.brisatra.quizkampen.helpers.deviceinfo;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.Nullable;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DeviceInfoHelper extends AbstractDeviceInfoHelper {

    private DeviceInfoHelper() {
    }

    public static AbstractDeviceInfoHelper getInstance(Context context) {
        AbstractDeviceInfoHelper localInstance = instance;
        if (instance == null) {
            // Checks again under the lock, so two threads that both pass the first check still
            // create only one instance.
            synchronized (LOCK) {
                localInstance = instance;
                if (localInstance == null) {
                    localInstance = new DeviceInfoHelper();
                    instance = localInstance;
                }
            }
        }

        // Runs on every call, so the singleton uses the latest non-null context for preference and
        // id lookups.
        localInstance.useContext(context);

        return localInstance;
    }

    @Override
    public void getAdId() {
        if (!hasId()) {

            ExecutorService executor = Executors.newSingleThreadExecutor();
            new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    AdvertisingIdClient.Info adInfo = null;
                    try {
                        // This is a blocking call, so it runs in doInBackground rather than on the
                        // main thread.
                        adInfo = AdvertisingIdClient.getAdvertisingIdInfo(mContext);
                    } catch (IOException | GooglePlayServicesNotAvailableException e) {
                        return null;
                    } catch (GooglePlayServicesRepairableException | IllegalStateException e) {
                        e.printStackTrace();
                    }

                    // Repairable Play Services errors and IllegalStateException are only printed
                    // and leave adInfo null, so every failure ends as a null id.
                    if (adInfo == null) {
                        return null;
                    }
                    return adInfo.getId();
                }

                @Override
                protected void onPostExecute(@Nullable String id) {
                    // A null id is passed on as well; it leaves the cache empty, so a later
                    // getAdId tries again.
                    setId(id);
                }
            }.executeOnExecutor(executor);
            // shutdown still lets the already submitted task finish, and then lets the executor's
            // thread end.
            executor.shutdown();

        }
    }

}
