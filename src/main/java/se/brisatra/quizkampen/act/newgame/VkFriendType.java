/*
 * Tags a VK friend as a game player or not, each with an integer code.
 */
package se.brisatra.quizkampen.act.newgame;

public enum VkFriendType {

    PLAYER(0),
    NOT_PLAYER(1);

    private int code;

    VkFriendType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

}
