/*
 * Holds a list row's type and, for rows built with both arguments, the user that row shows.
 */
package se.brisatra.quizkampen.adapters;

import se.brisatra.quizkampen.models.User;

/**
 * Row model for UserListAdapter. Button rows carry no user.
 */
public class UserListData {
	public enum UserListType {
		FRIEND, BLOCKED, SEARCH, FB_FRIEND, FB_FRIEND_ON_POPUP, SHARE_BUTTON, BLOCK_BUTTON
	}

	public User user;
	public UserListType type;

	public UserListData(UserListType type) {
		this.type = type;
	}

	public UserListData(User user, UserListType type) {
		this.user = user;
		this.type = type;
	}
}
