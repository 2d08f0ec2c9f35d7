/*
 * Receives GCM push messages and turns them into system notifications and game-list refresh
 * signals. onMessageReceived uses the bundle's "action" value to pick one of three custom
 * notifications from QkNotificationFactory, each posted under its own id, or a plain text
 * notification posted under NOTIFICATION_ID. It then vibrates and plays a sound according to the
 * user's settings. Whether or not notifications are enabled, the "g" value then decides if the
 * whole game table or a single game is flagged for refresh, and the matching broadcast is sent.
 */
package se.brisatra.quizkampen.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;

import org.json.JSONException;
import org.json.JSONObject;

import se.brisatra.quizkampen.act.login.MainActivity;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.common.QkGaeJsonHelper;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.models.User;
import se.brisatra.quizkampen.sound.SoundHandler;

public class QkGcmListenerService extends GcmListenerService {

    private static final String TAG = QkGcmListenerService.class.getName();

    // Shared by all plain GCM notifications, so each one replaces the previous one
    public static final int NOTIFICATION_ID = 0;

    /**
     * Cancels only the plain-message notification; the custom notifications posted under the
     * factory ids 1 to 3 stay visible.
     */
    public static void clearNotifications(Context context) {
        NotificationManager nm = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        nm.cancel(NOTIFICATION_ID);
    }

    /**
     * Posting again with an id that is already showing replaces that notification instead of
     * adding a second one.
     */
    private void generateNotification(Context context, int notificationId, Notification notification) {
        NotificationManager nm = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        nm.notify(notificationId, notification);
    }

    /**
     * Builds the plain notification with the app name as title, the message as text and ticker,
     * and a tap that opens MainActivity. Because it always uses NOTIFICATION_ID, a newer plain
     * message replaces the older one.
     */
    private void generateNotification(Context context, String msg) {

        long when = System.currentTimeMillis();
        NotificationManager noMan = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        String appName = QkSettingsHelper.getApplicationName(context);

        Intent notificationIntent;
        Intent qgameTableIntent = new Intent(context, MainActivity.class);
        // setFlags overwrites any flags already on the intent, so this is its only flag.
        qgameTableIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        notificationIntent = qgameTableIntent;

        // Request code 0 and flags 0 mean a matching existing PendingIntent is reused unchanged;
        // this intent carries no extras, so nothing goes stale.
        PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setLargeIcon(FeoGraphicsHelper.decodeResource(context, R.drawable.icon));
        // Lollipop and later get a separate small-icon drawable, and older versions use the
        // original one.
        builder.setSmallIcon(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.drawable.notification_icon_new : R.drawable.notification_icon);
        builder.setWhen(when);
        builder.setContentText(msg);
        builder.setContentTitle(appName);
        builder.setContentIntent(intent);
        builder.setTicker(msg);

        if (QkSettingsHelper.isUsingNotificationSound(context)) {
            builder.setSound(Uri.parse("android.resource://" + getPackageName() + "/2131165190"));
        }

        Notification notification = builder.build();
        // FLAG_AUTO_CANCEL makes the system remove the notification once it is tapped.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        noMan.notify(NOTIFICATION_ID, notification);
    }

    @Override
    public void onMessageReceived(String from, Bundle data) {
        // Null when the key is absent, and passed on unchanged to every builder below.
        String message = data.getString("message_text");

        // With notifications turned off there is no notification, vibration or sound, but the
        // refresh handling at the end still runs.
        if (QkSettingsHelper.isUsingNotification(this)) {

            String action = data.getString("action");
            // A missing action becomes "" so that switching on a null String cannot throw, and the
            // message falls to the default branch.
            if (action == null) {
                action = "";
            }

            switch (action) {
                case "start_game":
                    // OPEN GAMETABLE
                    try {
                        // "user" holds a JSON string. If parsing fails, the error is logged and no
                        // notification is shown, but vibration, sound and refresh still follow.
                        User user = QkGaeJsonHelper.userFromJson(new JSONObject(data.getString("user")));
                        generateNotification(this, QkNotificationFactory.ID_FACEBOOK_INVITE_NOTIFICATION,
                                QkNotificationFactory.facebookInvitePlayerPush(this, message, user));
                    } catch (JSONException e) {
                        Log.e("GCM", "failed to do some stuff", e);
                    }
                    break;
                case "challenge_friend":
                    try {
                        generateNotification(this, QkNotificationFactory.ID_CHALLENGE_FRIEND,
                                QkNotificationFactory.challengeFriendNotification(this,
                                        QkGaeJsonHelper.userFromJson(new JSONObject(data.getString("user"))), message));
                    } catch (JSONException e) {
                        Log.e("GCM", "failed to do some stuff", e);
                    }

                    break;
                // Only quiz_id is converted (with Long.parseLong); the name and colour strings are
                // passed on as received.
                case  "monthly_quiz_invite":
                    generateNotification(this,
                            QkNotificationFactory.ID_INVITE_TO_MONTHLY_QUIZ,
                            QkNotificationFactory.inviteToMonthlyQuizNotification(this, message,
                                    Long.parseLong(data.getString("quiz_id")),
                                    data.getString("user_name"),
                                    data.getString("quiz_name"),
                                    data.getString("quiz_color")));
                    break;
                // Any unrecognised action, including the empty one, gets the plain notification.
                default:
                    generateNotification(this, message);
                    break;

            }

            if (QkSettingsHelper.isUsingNotificationVibrate(this)) {
                Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
                // Vibrates for 250 ms only in normal or vibrate ringer mode, so silent mode
                // suppresses it.
                if (am.getRingerMode() == AudioManager.RINGER_MODE_NORMAL
                        || am.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
                    vibrator.vibrate(250);
                }
            }

            // This in-app sound plays in addition to any sound attached to the notification
            // itself.
            if (QkSettingsHelper.isUsingNotificationSound(this)) {
                // The second correct-answer sound is the notification sound
                SoundHandler.getInstance(this).playSound(this, SoundHandler.SOUND_CORRECT2);
            }
        }

        String game = data.getString("g");
        // A missing "g" counts as "0", which refreshes the whole game table.
        if (game == null) {
            game = "0";
        }

        long gameId = Long.valueOf(game);

        // 0 flags all games and broadcasts REFRESH_GAMETABLE. A positive id, e.g. "g" = "42",
        // appends 42 to the refresh list and broadcasts REFRESH_GAMES. A negative id does neither.
        if (gameId == 0) {
            QkSettingsHelper.setShouldRefreshGames(this);
            sendBroadcast(new Intent("se.brisatra.quizkampen.REFRESH_GAMETABLE"));
        } else if (gameId > 0) {
            QkSettingsHelper.appendGameRefreshID(this, gameId);
            sendBroadcast(new Intent("se.brisatra.quizkampen.REFRESH_GAMES"));
        }
    }

    /**
     * Only logs; no refresh or notification follows.
     */
    @Override
    public void onDeletedMessages() {
        Log.i(TAG, "Received deleted messages notification");
    }
}
