package se.brisatra.quizkampen.adapters;

/**
 * Told the edit mode a list header's toggle button switched to.
 */
public interface ToggleEditModeClick {
    void onToggleButtonClick(int mode);
}
