/*
 * Signs the user in to Facebook and fetches their profile and friend list, reporting every outcome
 * to the QkFacebookListener passed to the constructor. login either reuses a current access token
 * or starts the SDK login, whose result arrives only after the host activity forwards
 * onActivityResult to the callback manager. Both paths end in the same profile request. Friend
 * fetching is paged: each friend response is stored in a shared field that
 * makeFriendsRequestNextPage reads, so makeFriendsRequest must complete first.
 */
package se.brisatra.quizkampen.helpers.facebook;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.brisatra.quizkampen.act.newgame.FacebookFriend;
import se.brisatra.quizkampen.facebook.AbstractFacebookHelper;
import se.brisatra.quizkampen.facebook.QkFacebookListener;

public class FacebookHelper extends AbstractFacebookHelper {
	private final LoginManager mLoginManager;
	private final CallbackManager mCallbackManager;
	/**
	 * Latest friends-page response, written by both friend callbacks and read to build the
	 * next-page request.
	 */
	private GraphResponse response;
	public static final String KEY_FACEBOOK_FRIEND_REQUEST_LIMIT = "limit";
	public static final int FACEBOOK_FRIEND_REQUEST_LIMIT_VALUE = 5000;

	public FacebookHelper(@NonNull QkFacebookListener listener) {
		super(listener);

		mLoginManager = LoginManager.getInstance();
		mCallbackManager = CallbackManager.Factory.create();

		// Success goes on to the profile request and cancel reaches the listener, but errors are
		// only logged, so the listener hears nothing on failure.
		mLoginManager.registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(@NonNull LoginResult loginResult) {
				makeMeRequest();
			}

			@Override
			public void onCancel() {
				mListener.onCancel();
			}

			@Override
			public void onError(@NonNull FacebookException e) {
				Log.e(FacebookHelper.class.getName(), e.toString());
			}
		});
	}

	/**
	 * Turns one page of friend JSON into an id list and an id-to-name map. A repeated id appears
	 * twice in the list while the map keeps the later name: ids "7","7" with names A and B give
	 * [7, 7] and {7=B}.
	 */
	private void addFriendsFromResponse(JSONArray contacts) {
		List<String> userStringIds = new ArrayList<>();
		Map<String, String> userNames = new HashMap<>();
		// Only ids and names are collected; the friend list is passed on empty
		ArrayList<FacebookFriend> friendsList = new ArrayList<>();

		for(int i = 0; i < contacts.length(); i++)
		{
			JSONObject json_obj = contacts.optJSONObject(i);

			String id = json_obj.optString("id");
			String name = json_obj.optString("name");

			userStringIds.add(id);
			userNames.put(id, name);
		}

		mListener.friendListReceived(userStringIds, userNames, friendsList);
	}

	private void makeMeRequest() {
		mListener.fetchUserInfoStart();

		// Captured here so the callback can pass this token's string to the listener with the
		// profile fields.
		final AccessToken accessToken = AccessToken.getCurrentAccessToken();
		GraphRequest request = GraphRequest.newMeRequest(accessToken, new GraphRequest.GraphJSONObjectCallback() {
			@Override
			public void onCompleted(JSONObject user, GraphResponse response) {
				// Without a profile object the listener gets a connection error and no login
				// result.
				if (user == null) {
					mListener.connectionError();
					return;
				}

				String userStringId = user.optString("id");
				String userEmail = user.optString("email");
                String name = user.optString("name");

                mListener.facebookLoginSucceeded(userStringId, accessToken.getToken(), name, userEmail);
			}
		});
		request.executeAsync();
	}

	@Override
	public void login(Activity activity) {
		// An existing token skips the login dialog; otherwise the SDK asks for email and friend
		// permissions and answers through onActivityResult.
		if (AccessToken.getCurrentAccessToken() != null) {
			makeMeRequest();
		} else {
			mLoginManager.logInWithReadPermissions(activity, Arrays.asList("email", "user_friends"));
		}
	}

	@Override
	public void logout() {
		mLoginManager.logOut();
	}

	@Override
	public void makeFriendsRequest() {

		GraphRequest request = GraphRequest.newMyFriendsRequest(
				AccessToken.getCurrentAccessToken(),
				new GraphRequest.GraphJSONArrayCallback() {
					@Override
      				public void onCompleted(
							final JSONArray contacts,
							final GraphResponse graphResponse) {

							// Stored before the null check, so paging follows the latest response
							// even when it holds no friends.
							response = graphResponse;

							if (contacts == null) {
								mListener.connectionError();
								return;
							}
							addFriendsFromResponse(contacts);

					}
				});
		request.executeAsync();

	}

	@Override
	public void makeFriendsRequestNextPage() {
		GraphRequest nextRequest = response.getRequestForPagedResults(GraphResponse.PagingDirection.NEXT);

		if(nextRequest != null) {
			nextRequest.setCallback(new GraphRequest.Callback() {
				@Override
				public void onCompleted(GraphResponse response) {
					try {
						// Qualified because the callback parameter shadows the field.
						FacebookHelper.this.response = response;

						JSONObject page = response.getJSONObject();
						if (page == null) {
							mListener.connectionError();
							return;
						}
						// The data value is read as text and reparsed as an array; a parse failure
						// is only logged and the listener is not told.
						JSONArray contacts = new JSONArray(page.getString("data"));
						addFriendsFromResponse(contacts);
					} catch (final JSONException e) {
						Log.d("FacebookHelper", String.valueOf(e.getMessage()));
					}
				}
			});
			nextRequest.executeAsync();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The login callback registered in the constructor fires only when the activity forwards
		// its result here.
		mCallbackManager.onActivityResult(requestCode, resultCode, data);
	}
}
