/*
 * Tracks gametable refreshes in two ways. A single shared instance holds an in-memory refreshing
 * flag that expires two minutes after setRefreshing. The time of the last full refresh is kept in
 * SharedPreferences, where 0 means a full refresh is due.
 */
package se.brisatra.quizkampen.connection.common;

import android.content.Context;
import android.content.SharedPreferences;

public class QkRefreshGametableHelper {

	private static final String KEY_LAST_FULL_REFRESH = "KEY_LAST_FULL_REFRESH";
	private static QkRefreshGametableHelper refreshHandler;

	private long lastRefresh = 0;
	private boolean isRefreshing = false;

	private QkRefreshGametableHelper() {
	}

	public synchronized static QkRefreshGametableHelper getHandler() {
		if (refreshHandler == null) {
			refreshHandler = new QkRefreshGametableHelper();
		}
		return refreshHandler;
	}

	private static SharedPreferences getPrefs(final Context context) {
		return context.getSharedPreferences("LAST_REFRESH", Context.MODE_PRIVATE);
	}

	/**
	 * Returns true when no full refresh is stored (0) or at least minimumTimeDifferenceMs has
	 * passed; for example, a stored time 30000 ms ago with a minimum of 60000 gives false.
	 * Whenever a time is stored, it also clears the shared instance's refreshing flag.
	 */
	public static boolean moreTimeSinceLastFullRefresh(Context context, long minimumTimeDifferenceMs) {
		long lastRefresh = getPrefs(context).getLong(KEY_LAST_FULL_REFRESH, 0);
		boolean result = true;
		if (lastRefresh != 0) {
			long currentTime = System.currentTimeMillis();
			result = (currentTime - lastRefresh) < minimumTimeDifferenceMs ? false : true;
			getHandler().isRefreshing = false;
		}
		return result;
	}

	public static void setFullRefresh(final Context context) {
		SharedPreferences.Editor editor = getPrefs(context).edit();
		editor.putLong(KEY_LAST_FULL_REFRESH, System.currentTimeMillis());
		editor.apply();
	}

	private synchronized void setLastRefresh() {
		this.lastRefresh = System.currentTimeMillis();
	}

	/**
	 * Storing 0 makes the next moreTimeSinceLastFullRefresh call return true, whatever the
	 * minimum.
	 */
	public static void setPrepareFullRefresh(final Context context) {
		SharedPreferences.Editor editor = getPrefs(context).edit();
		editor.putLong(KEY_LAST_FULL_REFRESH, 0);
		editor.apply();
	}

	/**
	 * A flag left set for more than 120000 ms after setRefreshing is cleared here, so a refresh
	 * that never calls setRefreshingDone does not block later ones.
	 */
	public boolean isRefreshing() {
		if (isRefreshing) {
			long currentTime = System.currentTimeMillis();
			// If it's been more than two minutes since the last refresh, we can re-sync
			if (currentTime - lastRefresh > 1000*60*2) {
				isRefreshing = false;
			}
		}
		return isRefreshing;
	}

	public synchronized void setRefreshing() {
		isRefreshing = true;
		setLastRefresh();
	}

	/**
	 * Called when a refresh request has ended, so the next one is not turned away.
	 */
	public synchronized void setRefreshingDone() {
		isRefreshing = false;
	}
}
