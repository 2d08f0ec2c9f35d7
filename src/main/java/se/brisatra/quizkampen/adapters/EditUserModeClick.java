package se.brisatra.quizkampen.adapters;

import android.view.View;

import se.brisatra.quizkampen.models.User;

/**
 * Gets the clicks of a user row's edit buttons: mode tag 1 (delete, unblock) is the toggled
 * button, mode tag 0 (add friend, gift) the untoggled one.
 */
public interface EditUserModeClick {
    void onUnToggledButtonClick(View view, User user);

    void onToggledButtonClick(View view, User user);
}
