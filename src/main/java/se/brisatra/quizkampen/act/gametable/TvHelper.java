/*
 * Static helpers for handing the user off to a separate TV app. They check which packages are
 * installed and confirm that an explicit intent resolves to exactly the expected app. They then
 * either launch it with the user id and token or open its store listing.
 */
package se.brisatra.quizkampen.act.gametable;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.List;

public class TvHelper {

  private static final String COMPONENT_CLASS = "de.itv.quizduellimersten.ui.MainActivity";
  private static final String FEO_LOGIN_SCHEME_ = "ardQuizLogin";
  private static String KEY_USER_ID = "feoUserId";
  private static String KEY_TV_TOKEN = "feoTvToken";

    /**
     * Returns the premium package name when that package is installed. Otherwise it returns the
     * lite name without checking that the lite package exists.
     */
    public static String getPackage(Context context) {
        if (TvHelper.isAppInstalled(context, "se.brisatra.quizkampen.de.premium")) {
            return "se.brisatra.quizkampen.de.premium";
        } else {
            return "se.brisatra.quizkampen.de.lite";
        }
    }

  /**
   * getPackageInfo throws NameNotFoundException for an absent package, and that case is mapped to
   * false.
   */
  public static boolean isAppInstalled(Context context, String packagename) {
    PackageManager pm = context.getPackageManager();
    boolean installed = false;
    try {
      installed = pm.getPackageInfo(packagename, 0) != null;
    } catch (PackageManager.NameNotFoundException e) {
      installed = false;
    }
    return installed;
  }

  /**
   * True only when the intent resolves to exactly one activity whose package equals packageName,
   * ignoring case. Zero or several matches give false.
   */
  public static boolean isCorrectReceiver(Activity activity, Intent i, String packageName) {
    PackageManager packageManager = activity.getPackageManager();
    List<ResolveInfo> resolveInfo = packageManager.queryIntentActivities(i, 0); 
    if(resolveInfo.size() == 1){
      for (ResolveInfo myResoveInfo : resolveInfo) {
        if(packageName.equalsIgnoreCase(myResoveInfo.activityInfo.packageName))return true;
     }
    }
    return false;
  }

  public static void openItvApp(Activity act, long userId, String tvToken) {
    openItvApp(act, "de.itv.quizduellimersten", userId, tvToken);
  }

  /**
   * The intent names both package and activity class, so the receiver check confirms that the
   * target is installed. Only then are the user id and token attached and sent; otherwise the
   * store page opens.
   */
  public static void openItvApp(Activity act, String packagename, long userId, String tvToken) {
    Intent intent = new Intent("android.intent.action.SEND", Uri.parse(FEO_LOGIN_SCHEME_ + "://"));
    intent.setComponent(new ComponentName(packagename, COMPONENT_CLASS));
    boolean myIntentApproved = isCorrectReceiver(act, intent, packagename);

    if (myIntentApproved) {
      intent.putExtra(KEY_USER_ID, userId);
      intent.putExtra(KEY_TV_TOKEN, tvToken);
      act.startActivity(intent);
    } else {
      showInPlay(packagename, act);
    }


  }

  private static void showInPlay(String packagename, Activity act) {
    Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + packagename));
    // NEW_TASK lets the store app open in its own task.
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    act.startActivity(intent);
  }
}
