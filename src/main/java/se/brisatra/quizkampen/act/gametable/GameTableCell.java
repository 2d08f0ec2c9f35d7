/*
 * Holds one row of the game table: a game, a recommended opponent, a summary of waiting games, or
 * the play button, depending on which constructor builds it. gameTableCellType records the row
 * kind, and only that kind's fields are filled, so the other getters return null or 0.
 * getGameState and the type are what SortByGameStateComparator uses to order rows.
 */
package se.brisatra.quizkampen.act.gametable;

import java.util.ArrayList;

import se.brisatra.quizkampen.modelinterfaces.Game;
import se.brisatra.quizkampen.models.GameState;
import se.brisatra.quizkampen.models.User;

public class GameTableCell {
    private GameTableCellType gameTableCellType;
    private Game qkGame;
    private User user;
    private int nOpponentsInCommon;
    private ArrayList<User> users;
    private int nWaitingGames;

    public GameTableCell(Game qkGame) {
        // Copies the game's state onto the matching cell type. A state outside these four cases
        // leaves the type null.
        switch (qkGame.getGameState()) {

            case WAITING_ACCEPT:
                gameTableCellType = GameTableCellType.WAITING_ACCEPT;
                break;
            case MY_TURN:
                gameTableCellType = GameTableCellType.MY_TURN;
                break;
            case FINISHED:
                gameTableCellType = GameTableCellType.FINISHED;
                break;
            case OPPONENT_TURN:
                gameTableCellType = GameTableCellType.OPPONENT_TURN;
                break;
        }
        this.qkGame = qkGame;
    }

    public GameTableCell(User user) {
        gameTableCellType = GameTableCellType.RECOMMENDED_OPPONENT;
        this.user = user;
        // The mutual-opponent count is copied once here, so later changes on the user are not
        // reflected.
        nOpponentsInCommon = user.getnMutualOpponents();

    }

    public GameTableCell(int nWaitingGames, ArrayList<User> users) {
        // Shares the WAITING_ACCEPT type with single-game cells but carries a user list and a
        // count instead of a game.
        gameTableCellType = GameTableCellType.WAITING_ACCEPT;
        this.users = users;
        this.nWaitingGames = nWaitingGames;
    }

    public GameTableCell() {
        gameTableCellType = GameTableCellType.PLAY_BUTTON;
    }

    public GameTableCellType getGameTableCellType() {
        return gameTableCellType;
    }

    public void setGameTableCellType(GameTableCellType gameTableCellType) {
        this.gameTableCellType = gameTableCellType;
    }

    public Game getQkGame() {
        return qkGame;
    }

    public void setQkGame(Game qkGame) {
        this.qkGame = qkGame;
    }

    /**
     * Rows without a game report OPPONENT_TURN. The comparator then sorts them among opponent-turn
     * games by type.
     */
    public GameState getGameState() {
        return qkGame != null ? qkGame.getGameState() : GameState.OPPONENT_TURN;
    }

    public User getUser() {
        return user;
    }

    public ArrayList<User> getUsers() {
        return users;
    }

    public int getnWaitingGames() {
        return nWaitingGames;
    }

    public void setnWaitingGames(int nWaitingGames) {
        this.nWaitingGames = nWaitingGames;
    }

    /**
     * Joins names with line breaks and no trailing one: names A and B give "A\nB", and an empty
     * list gives "". users is set only by the waiting-games constructor.
     */
    public String getWaitingPlayersString() {
        StringBuilder sb = new StringBuilder();
        int i = 0;
        for (User user : users) {
            if (i++ > 0) {
                sb.append("\n");
            }
            sb.append(user.getName());
        }
        return sb.toString();
    }


}
