/*
 * Declares login, logout, activity-result handling and paged friend requests for subclasses to
 * implement. The listener given at construction is kept in a protected final field for those
 * subclasses to use.
 */
package se.brisatra.quizkampen.facebook;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;

public abstract class AbstractFacebookHelper {

   protected final QkFacebookListener mListener;

   public AbstractFacebookHelper(@NonNull QkFacebookListener listener) {
      mListener = listener;
   }

   public abstract void login(Activity activity);

   public abstract void logout();

   public abstract void onActivityResult(int requestCode, int responseCode, Intent intent);

   public abstract void makeFriendsRequest();

   public abstract void makeFriendsRequestNextPage();
}
