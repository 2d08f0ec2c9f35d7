package se.brisatra.quizkampen.dialogs;

/**
 * Told what became of an invitation shown in an InviteDialog.
 */
public interface InviteDialogListener {
    void invitationAccepted();

    void isShown(long gameId);
}
