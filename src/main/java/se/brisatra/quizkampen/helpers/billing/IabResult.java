package se.brisatra.quizkampen.helpers.billing;

/**
 * The outcome of a billing operation: a response code (see the codes in {@link IabHelper}) and a
 * message.
 */
public class IabResult {
    private final int mResponse;
    private final String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public String getMessage() { return mMessage; }
    public boolean isSuccess() { return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK; }
    public boolean isFailure() { return !isSuccess(); }

    /**
     * True when the user backed out of the purchase, whether the store or the helper saw it.
     */
    public boolean isUserCanceled() {
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_USER_CANCELED
                || mResponse == IabHelper.IABHELPER_USER_CANCELLED;
    }

    @Override
    public String toString() {
        return "IabResult: " + mMessage + " (response: " + mResponse + ")";
    }
}
