package se.brisatra.quizkampen.facebook;

import java.util.List;
import java.util.Map;

import se.brisatra.quizkampen.act.newgame.FacebookFriend;

/**
 * Hears how a Facebook login and friend list request went.
 */
public interface QkFacebookListener {
	void onCancel();

	void connectionError();

	void fetchUserInfoStart();

	void fetchUserInfoFinished();

	void facebookLoginSucceeded(String facebookId, String token, String name, String email);

	/**
	 * @param ids         the friends' Facebook ids
	 * @param idNameMap   each friend's name by Facebook id
	 * @param friendList  the friends
	 */
	void friendListReceived(List<String> ids, Map<String, String> idNameMap, List<FacebookFriend> friendList);
}
