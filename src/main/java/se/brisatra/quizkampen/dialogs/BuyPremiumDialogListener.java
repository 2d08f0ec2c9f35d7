package se.brisatra.quizkampen.dialogs;

/**
 * Told how a BuyPremiumDialog was left.
 */
public interface BuyPremiumDialogListener {
    void canceledDialog();

    void openedGooglePlay();
}
