/*
 * Pairs a User with whether they play the game. Instances sort by that type first and then by the
 * User's own ordering.
 */
package se.brisatra.quizkampen.act.newgame;

import android.support.annotation.NonNull;

import se.brisatra.quizkampen.models.User;

public class FacebookFriend implements Comparable<FacebookFriend> {

	private User friend;
	private FacebookFriendType type;

	public FacebookFriend(User friend, FacebookFriendType type) {

		this.friend = friend;
		this.type = type;
	}

	public int compareTo(@NonNull FacebookFriend facebookFriend) {
		// Enum compareTo follows declaration order, so PLAYER sorts before NOT_PLAYER, and ties
		// fall back to User.compareTo. Calling a setter after sorting can change an item's place.
		int diff = this.type.compareTo(facebookFriend.getType());

		return diff == 0 ? this.friend.compareTo(facebookFriend.getFriend()) :  diff;
	}

	/* Getter */

	public User getFriend() {
		return friend;
	}

	public FacebookFriendType getType() {
		return type;
	}

	public boolean isNotPlayer() {
		return type == FacebookFriendType.NOT_PLAYER;
	}

	public boolean isPlayer() {
		return type == FacebookFriendType.PLAYER;
	}

	/* Setter */

	public void setFriend(User friend) {
		this.friend = friend;
	}

	public void setType(FacebookFriendType type) {
		this.type = type;
	}
}
