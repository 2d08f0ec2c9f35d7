/*
 * Supplies the class name of GCMIntentService, as a string, as the result of its single override.
 */
package se.brisatra.quizkampen.premium;

import android.content.Context;

import com.google.a.a.b;

public class QuizkampenBroadcastReceiver extends b
{
  @Override
  protected final String a(Context paramContext)
  {
    return "se.brisatra.quizkampen.premium.GCMIntentService";
  }
}
