package se.brisatra.quizkampen.vk;

import java.util.List;
import java.util.Map;

import se.brisatra.quizkampen.act.newgame.VkFriend;

/**
 * Hears how a VK login and friend list request went.
 */
public interface QkVkListener {
	void onCancel();

	void connectionError();

	void fetchUserInfoStart();

	void fetchUserInfoFinished();

	void vkLoginSucceeded(String vkId, String vkToken, String name, String email);

	/**
	 * @param vkIds       the friends' VK ids
	 * @param friendNames each friend's name by VK id
	 * @param friendList  the friends
	 */
	void vkFriendListReceived(List<String> vkIds, Map<String, String> friendNames, List<VkFriend> friendList);
}
