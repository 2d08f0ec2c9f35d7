package se.brisatra.quizkampen.dialogs;

/**
 * Told the outcome of giving up a game.
 */
public interface GiveUpDialogListener {
    void userGaveUp(String title, String message);

    void removedGameFromDb();
}
