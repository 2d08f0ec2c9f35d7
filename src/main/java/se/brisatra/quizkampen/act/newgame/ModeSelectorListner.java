package se.brisatra.quizkampen.act.newgame;

/**
 * Gets the choices made in a ModeSelectorView.
 */
public interface ModeSelectorListner {
    void selected();

    void classicModeSelected();

    void lifelineModeSelected();
}
