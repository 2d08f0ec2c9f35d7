/*
 * Value object pairing a user's id with a friend's id; DatabaseHandler builds one in addFriend and
 * removeFriend and hands it to the friends table helper to save or delete.
 */
package se.brisatra.quizkampen.database;

import se.brisatra.quizkampen.models.QkModel;

public class FriendRelation extends QkModel
{
    private long id;

    private long friend_id;

    public FriendRelation(long id, long friend_id)
    {
        this.id = id;
        this.friend_id = friend_id;
    }

    public long getFriend_id()
    {
        return friend_id;
    }

    @Override
    public long getId()
    {
        return id;
    }

    public void setFriend_id(int friend_id)
    {
        this.friend_id = friend_id;
    }

    public void setId(long id)
    {
        this.id = id;
    }
}
