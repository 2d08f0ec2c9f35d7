/*
 * Pairs a User with a VkFriendType and orders such pairs by type first, then by the User's own
 * ordering. The activity builds these from search results and reads back only the User for its
 * list.
 */
package se.brisatra.quizkampen.act.newgame;

import se.brisatra.quizkampen.models.User;

public class VkFriend implements Comparable<VkFriend> {

    private User friend;

    private VkFriendType type;


    public VkFriend(User friend, VkFriendType type) {
        this.friend = friend;
        this.type = type;
    }


    @Override
    public int compareTo(VkFriend otherVkFriend) {
        // Enum compareTo follows declaration order, so PLAYER sorts before NOT_PLAYER. The User
        // comparison decides only when both entries have the same type.
        int compare = this.type.compareTo(otherVkFriend.getType());

        if (compare == 0) {
            compare = this.friend.compareTo(otherVkFriend.getFriend());
        }

        return compare;
    }


    public User getFriend() {
        return friend;
    }

    public VkFriendType getType() {
        return type;
    }

    public boolean isNotPlayer() {
        return this.type == VkFriendType.NOT_PLAYER;
    }

    public boolean isPlayer() {
        return this.type == VkFriendType.PLAYER;
    }


    public void setFriend(User friend) {
        this.friend = friend;
    }

    public void setType(VkFriendType type) {
        this.type = type;
    }

}
