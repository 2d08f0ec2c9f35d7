/*
 * A User with the fixed ID -2, a fixed avatar code and null as the last argument, for which
 * isNotHuman always returns true.
 */
package se.brisatra.quizkampen.models;

import android.annotation.SuppressLint;
import android.support.annotation.NonNull;

@SuppressLint("ParcelCreator")
public class BotUser extends User {
	public static final long ID = -2;
	private static final String AVATAR_CODE = "0499999999";

	public BotUser(@NonNull String name) {
		super(ID, name, AVATAR_CODE, null);
	}

	/**
	 * Returns true as the user is a bot
	 */
	@Override
	public boolean isNotHuman() {
		return true;
	}
}
