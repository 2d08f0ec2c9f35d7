// Stand-in for the Facebook SDK's GraphRequest: answers "me" and "me/friends" from the stand-in's own account data below.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    /**
     * The identity every login signs in, and its friends who use the app (id, name). The
     * stand-in game server seeds players with these Facebook ids.
     */
    public static final String ME_ID = "100000000000001";
    public static final String ME_NAME = "Frida Facebook";
    public static final String ME_EMAIL = "frida.facebook@example.com";
    public static final String[][] FRIENDS = {
            {"100000000000002", "Gustav Facebook"},
            {"100000000000003", "Hanna Facebook"},
            {"100000000000004", "Ivar Facebook"},
    };

    private static final String PATH_ME = "me";
    private static final String PATH_MY_FRIENDS = "me/friends";
    private static final int DEFAULT_PAGE_SIZE = 25;

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    public interface GraphJSONArrayCallback {
        void onCompleted(JSONArray objects, GraphResponse response);
    }

    private final AccessToken mAccessToken;
    private final String mPath;
    private Bundle mParameters;
    private Callback mCallback;

    private GraphRequest(AccessToken accessToken, String path, Bundle parameters, Callback callback) {
        mAccessToken = accessToken;
        mPath = path;
        mParameters = parameters == null ? new Bundle() : parameters;
        mCallback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, final GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, PATH_ME, null, new Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                if (callback != null) {
                    callback.onCompleted(response.getJSONObject(), response);
                }
            }
        });
    }

    public static GraphRequest newMyFriendsRequest(AccessToken accessToken, final GraphJSONArrayCallback callback) {
        return new GraphRequest(accessToken, PATH_MY_FRIENDS, null, new Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                if (callback != null) {
                    JSONObject json = response.getJSONObject();
                    callback.onCompleted(json == null ? null : json.optJSONArray("data"), response);
                }
            }
        });
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    public void setParameters(Bundle parameters) {
        mParameters = parameters == null ? new Bundle() : parameters;
    }

    /**
     * Like the real request, the answer reaches the callback later, on the main looper.
     */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                GraphResponse response = new GraphResponse(GraphRequest.this, answer());
                if (mCallback != null) {
                    mCallback.onCompleted(response);
                }
            }
        });
    }

    /**
     * The request for the page that starts at the given friend index.
     */
    GraphRequest newPageRequest(String after) {
        Bundle parameters = new Bundle(mParameters);
        parameters.putString("after", after);
        return new GraphRequest(mAccessToken, mPath, parameters, null);
    }

    /**
     * The Graph answer, or null (an error response) without a token issued for this identity.
     */
    private JSONObject answer() {
        // Unlike the real API, which answers such a request with an error, a missing or different
        // token here gives only a response whose JSON is null.
        if (mAccessToken == null || !ME_ID.equals(mAccessToken.getUserId())) {
            return null;
        }
        try {
            if (PATH_ME.equals(mPath)) {
                // The "fields" parameter is ignored, so id, name and email always come back, while
                // the real API returns only the fields asked for beyond id and name.
                return new JSONObject().put("id", ME_ID).put("name", ME_NAME).put("email", ME_EMAIL);
            }
            int limit = intParameter("limit", DEFAULT_PAGE_SIZE);
            // Here "after" is a plain friend index and "next" holds the next index, unlike the
            // real API's opaque cursors and next-page URL.
            int start = Math.min(intParameter("after", 0), FRIENDS.length);
            int end = Math.min(start + Math.max(limit, 1), FRIENDS.length);
            JSONArray data = new JSONArray();
            for (int i = start; i < end; i++) {
                data.put(new JSONObject().put("id", FRIENDS[i][0]).put("name", FRIENDS[i][1]));
            }
            JSONObject paging = new JSONObject();
            if (end < FRIENDS.length) {
                paging.put("next", String.valueOf(end));
            }
            return new JSONObject().put("data", data).put("paging", paging);
        } catch (JSONException e) {
            return null;
        }
    }

    private int intParameter(String key, int defaultValue) {
        try {
            String value = mParameters.getString(key);
            return value == null ? defaultValue : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
