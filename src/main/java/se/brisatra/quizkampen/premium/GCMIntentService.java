/*
 * Turns incoming message intents into a status-bar notification and game-refresh broadcasts,
 * supplies the sender id, and stores a newly issued registration id for the signed-in user.
 * Registration data is kept under user-scoped keys built by PreferenceHelper.getUserKey and is
 * then passed to PreferenceHelper.uploadRegistrationId. A message's "g" extra picks the refresh
 * path. With no game id, a full game-table refresh is flagged. With a positive id, that id is
 * added to a stored JSON list of games to refresh. Either way a broadcast is sent so listeners can
 * reload.
 */
package se.brisatra.quizkampen.premium;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.a.a.a_2;

import org.json.simple.JSONArray;

import se.brisatra.util.BitmapLoader;
import se.brisatra.quizkampen.MainActivity;
import se.brisatra.quizkampen.service.AccountService;
import se.brisatra.quizkampen.de.premium.R;
import se.brisatra.quizkampen.util.PreferenceHelper;
import se.brisatra.quizkampen.sound.SoundManager;

public class GCMIntentService extends a_2
{
	@Override
	protected final String[] a(Context paramContext)
	{
		// The returned array always has exactly one element, the sender id held by the
		// AccountService singleton.
		String senderId = AccountService.getInstance(paramContext).getSenderId();
		return new String[] { senderId };
	}

	/**
	 * Cancels id 0, the same fixed id every message notification is posted under in a(Context,
	 * Intent), so this clears the single notification that can be showing.
	 */
	public static void clearNotification(Context paramContext)
	{
		NotificationManager m = (NotificationManager) paramContext.getSystemService(Context.NOTIFICATION_SERVICE);
		m.cancel(0);
	}

	@Override
	protected final void b(Context paramContext, String paramString)
	{
		Log.i("GCMIntentService", "Device registered: regId = " + paramString);
		// When no user id is stored, the default 0 skips the whole block, so nothing is saved or
		// uploaded.
		long localCurrentUser = getSharedPreferences("PREF_SETTINGS_NAME", Context.MODE_PRIVATE).getLong("current_user", 0L);
		
		if(localCurrentUser > 0)
		{
			SharedPreferences localSharedPreferences = paramContext.getSharedPreferences("PREF_SETTINGS_NAME", Context.MODE_PRIVATE);
			SharedPreferences.Editor localEditor = localSharedPreferences.edit();
			String oldRegIdName = PreferenceHelper.getUserKey(localCurrentUser, "old_reg_id");
			String regIdName = PreferenceHelper.getUserKey(localCurrentUser, "reg_id");
			// The currently stored id is read before it is overwritten so a differing one can be
			// kept under old_reg_id.
			String oldRegId = localSharedPreferences.getString(regIdName, null);
			
			if (paramString != null)
			{
				boolean isEqual = paramString.equals(oldRegId);
					
				// Only a differing previous id is preserved; a first registration (nothing stored)
				// or a repeat of the same id leaves old_reg_id as it was.
				if((oldRegId != null) && (!isEqual))
					localEditor.putString(oldRegIdName, oldRegId);
					
				localEditor.putString(regIdName, paramString);
				
				String uploadedName = PreferenceHelper.getUserKey(localCurrentUser, "is_uploaded");
				
				// is_uploaded is true only when the new id equals the stored one; a first or
				// changed id is stored with is_uploaded false.
				if(isEqual)
					localEditor.putBoolean(uploadedName, true);
				else
					localEditor.putBoolean(uploadedName, false);
					
				String versionCodeName = PreferenceHelper.getUserKey(localCurrentUser, "version_code");
				int versionCode = PreferenceHelper.getVersionCode(paramContext);
					
				// The version code is written only when positive, so a lookup result of 0 or less
				// keeps whatever value was stored before.
				if(versionCode > 0)
					localEditor.putInt(versionCodeName, versionCode);
			}
				
			// commit writes synchronously, so the edits are stored before the upload call; with a
			// null id nothing was put, yet the upload still runs.
			localEditor.commit();
			PreferenceHelper.uploadRegistrationId(paramContext, localCurrentUser);
		}
	}

	@Override
	protected final void b()
	{
		Log.i("GCMIntentService", "Device unregistered");
	}

	@Override
	protected final void a(Context paramContext, Intent paramIntent)
	{
		Log.i("GCMIntentService", "Received message");
		String gameIdString = paramIntent.getExtras().getString("g");
		// A missing "g" extra becomes 0 and takes the new-game path; a non-numeric value makes
		// Long.valueOf throw NumberFormatException.
		long gameId = Long.valueOf(gameIdString == null ? "0" : gameIdString);
		
		// Notification, vibration and sound all depend on the user's settings, but the refresh
		// handling below runs regardless.
		if(PreferenceHelper.isNotificationsEnabled(paramContext))
		{
			String messageText = paramIntent.getExtras().getString("message_text");
			long now = System.currentTimeMillis();
			NotificationManager m = (NotificationManager) paramContext.getSystemService(Context.NOTIFICATION_SERVICE);
			String title = paramContext.getString(R.string.app_name);
			Intent intent = new Intent(paramContext, MainActivity.class);
			// NEW_TASK is required to start an activity from a non-activity context; CLEAR_TASK
			// opens MainActivity as a fresh task on tap.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			PendingIntent localPendingIntent = PendingIntent.getActivity(paramContext, 0, intent, 0);
			
			NotificationCompat.Builder localBuilder = new NotificationCompat.Builder(paramContext);
			localBuilder = localBuilder.setLargeIcon(BitmapLoader.loadBitmap(paramContext, R.drawable.icon, null));
			localBuilder = localBuilder.setSmallIcon(R.drawable.notification_icon);
			localBuilder = localBuilder.setWhen(now);
			localBuilder = localBuilder.setContentText(messageText);
			localBuilder = localBuilder.setContentTitle(title);
			localBuilder = localBuilder.setContentIntent(localPendingIntent);
			localBuilder = localBuilder.setTicker(messageText);
			Notification localNotification = localBuilder.build();
			// Auto-cancel removes the notification once the user taps it.
			localNotification.flags |= Notification.FLAG_AUTO_CANCEL;
			
			// The fixed id 0 replaces any earlier notification instead of stacking a new one per
			// message.
			m.notify(0, localNotification);
			
			if(PreferenceHelper.isVibrationEnabled(paramContext))
			{
				Vibrator localVibrator = (Vibrator) paramContext.getSystemService(Context.VIBRATOR_SERVICE);
				AudioManager audioManager = (AudioManager) paramContext.getSystemService(Context.AUDIO_SERVICE);
				
				// Silent mode suppresses vibration; normal or vibrate ringer mode allows a 250 ms
				// buzz.
				if(audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL || audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE)
					localVibrator.vibrate(250L);
			}
			
			if(PreferenceHelper.isSoundEnabled(paramContext))
				SoundManager.getInstance(paramContext).playSound(paramContext, 5);
		}
		
		if(gameId == 0) //New game
		{
			// The flag is committed before the broadcast is sent, so it is already stored when any
			// receiver runs.
			SharedPreferences localSharedPreferences = PreferenceHelper.getPreferences(paramContext);
			SharedPreferences.Editor editor = localSharedPreferences.edit();
			editor.putBoolean("PREF_KEY_SHOULDREFRESH_NEW", true);
			editor.commit();
			Intent localIntent = new Intent("se.brisatra.quizkampen.REFRESH_GAMETABLE");
			sendBroadcast(localIntent);
		}
		else if(gameId > 0)
		{
			// Negative ids match neither branch and are ignored. Each id is stored at most once:
			// list [12] plus g=12 stays [12] and skips the write, while g=34 gives [12,34].
			SharedPreferences localSharedPreferences = PreferenceHelper.getPreferences(paramContext);
			JSONArray gameRefreshArray = PreferenceHelper.getGameRefreshList(paramContext);
			if(gameRefreshArray == null)
				gameRefreshArray = new JSONArray();
			
			SharedPreferences.Editor editor = localSharedPreferences.edit();
			
			if(!gameRefreshArray.contains(gameId))
			{
				gameRefreshArray.add(gameId);
				editor.putString("PREF_KEY_GAME_REFRESH_LIST", gameRefreshArray.toJSONString());
				editor.commit();
			}
			
			// The broadcast goes out even when the id was already listed.
			Intent localIntent = new Intent("se.brisatra.quizkampen.REFRESH_GAMES");
			sendBroadcast(localIntent);
		}
	}

	@Override
	protected final void a()
	{
		Log.i("GCMIntentService", "Received deleted messages notification");
	}

	@Override
	public final void a(String paramString)
	{
		Log.i("GCMIntentService", "Received error: " + paramString);
	}

	@Override
	protected final boolean a(Context paramContext, String paramString)
	{
		Log.i("GCMIntentService", "Received recoverable error: " + paramString);
		return super.a(paramContext, paramString);
	}
}
