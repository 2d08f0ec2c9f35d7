/*
 * Maps an id to a User subtype: -1 gives a RandomUser and -2 a BotUser, both without the tag line;
 * any other id gives a plain User.
 */
package se.brisatra.quizkampen.models;

import android.support.annotation.Nullable;

public class UserFactory
{
	public static final long ID_INVALID = Long.MIN_VALUE;

	public static User createUser(long id,
								  String name,
								  String avatarCode,
								  @Nullable String tagLine)
	{
		if (id == -1)
		{
			return new RandomUser(name, avatarCode);
		}
		else if (id == -2)
		{
			return new BotUser(name);
		}

		return new User(id, name, avatarCode, tagLine);
	}
}
