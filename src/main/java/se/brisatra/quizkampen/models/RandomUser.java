/*
 * A user that is not a human; every instance shares the fixed ID -1.
 */
package se.brisatra.quizkampen.models;

import android.annotation.SuppressLint;

@SuppressLint("ParcelCreator")
public class RandomUser extends User {

    public static final int ID = -1;

    public RandomUser(String name, String picUrl) {
        // Every instance gets ID -1 and passes null as the last constructor argument.
        super(ID, name, picUrl, null);
    }

    @Override
    public boolean isNotHuman() {
        return true;
    }
}
