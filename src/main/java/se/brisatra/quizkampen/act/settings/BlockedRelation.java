/*
 * Holds one block record as a pair of ids: the record's own id, returned through the QkModel getId
 * override, and the id of the blocked user.
 */
package se.brisatra.quizkampen.act.settings;

import se.brisatra.quizkampen.models.QkModel;

/**
 * A single blocked relation.
 */
public class BlockedRelation extends QkModel {
	public long getBlocked_User_Id() {
		return blocked_user_id;
	}

	/**
	 * Takes an int, which is widened to the long field.
	 */
	public void setBlocked_User_Id(int blocked_User_Id_) {
		blocked_user_id = blocked_User_Id_;
	}

	private long id;
	/**
	 * The one the user has blocked.
	 */
	private long blocked_user_id;

	public BlockedRelation(long blockedId, long blockedUserId) {
		id = blockedId;
		blocked_user_id = blockedUserId;
	}

	@Override
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}
}
