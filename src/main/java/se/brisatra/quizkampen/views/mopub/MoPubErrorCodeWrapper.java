package se.brisatra.quizkampen.views.mopub;

import android.support.annotation.NonNull;

/**
 * Why an ad of one of the app's ad wrappers failed to load.
 */
public class MoPubErrorCodeWrapper {

    public enum ErrorCode {
        NO_FILL
    }

    @NonNull
    private final ErrorCode mCode;

    public MoPubErrorCodeWrapper(@NonNull ErrorCode code) {
        mCode = code;
    }

    @NonNull
    public ErrorCode getCode() {
        return mCode;
    }
}
