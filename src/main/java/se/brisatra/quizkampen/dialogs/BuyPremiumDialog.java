/*
 * Wraps a two-button CustomDialog that asks a yes/no question with a title and text from the
 * caller. The dialog is built once in the constructor, and show() only displays it. "No" reports
 * canceledDialog to the listener. "Yes" starts a PremiumPlayIntent and then reports
 * openedGooglePlay. Both callbacks are skipped when no listener is given.
 */
package se.brisatra.quizkampen.dialogs;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.dialogs.custom.CustomDialog;
import se.brisatra.quizkampen.views.PremiumPlayIntent;

public class BuyPremiumDialog {

  /**
   * Built once by init in the constructor, so every show() call reuses the same dialog instance.
   */
  private final CustomDialog mDialog;

  public BuyPremiumDialog(
      Context context, @Nullable BuyPremiumDialogListener listener, String title, String text) {
    mDialog = init(context, title, text, listener);
  }

  private CustomDialog init(
      @NonNull final Context context,
      @NonNull CharSequence title,
      @NonNull CharSequence text,
      @Nullable final BuyPremiumDialogListener listener) {
    // Button ids 1 and 0 are passed as plain ints, and the trailing true/false flags are passed
    // unchanged to the builder for both buttons.
    CustomDialog.Builder builder =
        new CustomDialog.Builder(context)
            .withTitle(title)
            .withText(text)
            .addButton(
                1,
                context.getString(R.string.general_no),
                listener == null
                    ? null
                    : new View.OnClickListener() {
                      @Override
                      public void onClick(@NonNull View v) {
                        listener.canceledDialog();
                      }
                    },
                true,
                false)
            .addButton(
                0,
                context.getString(R.string.general_yes),
                new View.OnClickListener() {
                  @Override
                  public void onClick(@NonNull View v) {
                    // The activity launch is requested before the listener callback, so the
                    // listener always runs after startActivity.
                    PremiumPlayIntent i = new PremiumPlayIntent(context);
                    context.startActivity(i);

                    if (listener != null) listener.openedGooglePlay();
                  }
                },
                true,
                false);

    return builder.build();
  }

  public void show() {
    mDialog.show();
  }
}
