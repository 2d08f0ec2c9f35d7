/*
 * Decides whether the user may add a friend or start a game, and asks the server to do so through
 * asynchronous QkApiWrapper calls. Game starts share a timestamp in the "LAST_GAME_START"
 * preferences: shouldStartNewGame refuses a start within one second of the last one, and each
 * start path calls setLastRefresh just before it enqueues its request. checkGamePermission limits
 * the number of active games for users without premium and shows a premium dialog when the limit
 * is hit. On a successful start the callbacks store the game and the coins from the response,
 * count the game mode and open GameTableActivity.
 */
package se.brisatra.quizkampen.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.view.View;

import org.json.JSONObject;

import se.brisatra.quizkampen.act.gametable.GameTableActivity;
import se.brisatra.quizkampen.act.newgame.QkGameModeSelectorActivity;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.callback.QkErrorDialogAgnosticErrorTriggersDialogCallback;
import se.brisatra.quizkampen.connection.client.QkApiWrapper;
import se.brisatra.quizkampen.connection.common.QkGaeJsonHelper;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.dialogs.custom.CustomDialog;
import se.brisatra.quizkampen.helpers.facebook.FacebookLoggerDelegateProvider;
import se.brisatra.quizkampen.models.QkGame;
import se.brisatra.quizkampen.models.User;

public class QkPermissionsHelper {
	/**
	 * Preference key that holds the time in milliseconds at which the last game start was sent.
	 */
	private final static String KEY_LAST_GAME_START = "KEY_LAST_GAME_START";
	
	/**
	 * The server is called only when the friend is neither already a friend nor the current user,
	 * and the local friend list changes only after the server succeeds; both other cases show the
	 * same "already friend" dialog.
	 */
	public static void checkAddFriendPermissions(final DatabaseHandler databaseHandler, final User currentUser, final User friend,
												 final Activity activity) {
		boolean isFriend = databaseHandler.isFriend(currentUser.getId(), friend.getId());
		boolean isMe = currentUser.getId() == friend.getId();

		if (!isFriend && !isMe) {
			QkApiWrapper.getInstance(activity).addFriend(friend).enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(activity) {
				@Override
				protected void onApiSuccess(final JSONObject response) {
					FacebookLoggerDelegateProvider.newLogger(activity).logEvent("add_friend");
					databaseHandler.addFriend(currentUser, friend);
				}
			});
		} else {
			QkHelper.showCustomOkDialog(activity, activity.getString(R.string.error_already_friend_title),
										String.format(activity.getString(R.string.error_already_friend_x), friend.getName()));
		}
	}
	
	/**
	 * Overload for starting a game, as opposed to answering an invitation, so any premium dialog
	 * it shows has no decline action.
	 */
	private static boolean checkGamePermission(final DatabaseHandler databaseHandler, final User currentUser,
											   final Context context) {
		return checkGamePermission(databaseHandler, currentUser, context, null);
	}
	
	private static boolean checkGamePermission(final DatabaseHandler databaseHandler, final User currentUser, final Context context,
											   final QkGame game) {
		// The check uses <=, so the count may equal the limit: with a limit of 5, five active
		// games pass and six are blocked. hasPremiumFeatures is only evaluated when the count is
		// over the limit.
		int maxFreeGames = databaseHandler.getSettings().getMaxFreeGames();
		boolean freeOrPremium =
				(databaseHandler.getNofActiveGames(currentUser) <= maxFreeGames) || QkSettingsHelper.hasPremiumFeatures(context,
																														currentUser);
		String txtOK = context.getString(R.string.general_yes);

		if (!freeOrPremium) {
			String url = QkHelper.getPremiumURL(context);
			String title = context.getString(R.string.premium_max_n_games);
			// For an invitation, clicking the dialog button declines it on the server, and the
			// game is removed from the local database only once that call succeeds.
			if (game != null) {
				final CustomDialog dialog = QkHelper.getUrlLinkCustomDialog(context, title, String.format(
						context.getString(R.string.premium_x_invites_you_max_games), game.getOpponent().getName()), txtOK, url, new View.OnClickListener() {
					@Override
					public void onClick(@NonNull final View view) {
						QkApiWrapper.getInstance(context).declineInvitation(game).enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(
								context) {
							@Override
							protected void onApiSuccess(final JSONObject response) {
								databaseHandler.removeGame(game);
							}
						});
					}
				});
				// The dialog is shown only when the context is an Activity that is not finishing,
				// and it is posted to the UI thread. Any other context sees no dialog, but the
				// method still returns false.
				try {
					if (context instanceof Activity) {
						((Activity) context).runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (!((Activity) context).isFinishing()) {
									dialog.show();
								}
							}
						});
					}
				} catch (Exception e) {
				}
			} else {
				// The second format argument is filled with an empty string.
				String message = String.format(context.getString(R.string.premium_free_max_games_xx), maxFreeGames, "");
				QkHelper.showUrlLinkCustomDialog(context, title, message, txtOK, url);
			}
		}
		// True means the caller may go on; the dialogs above are only shown in the false case.
		return freeOrPremium;
	}

	public static boolean checkInviteGamePermission(final DatabaseHandler databaseHandler, final User user, final Activity activity,
													final QkGame game) {
		return checkGamePermission(databaseHandler, user, activity, game);
	}

	/**
	 * Both the one-second throttle and the game limit must pass. The timestamp is written before
	 * the request is sent, so repeat taps within a second do nothing.
	 */
	public static void createBotGamePermission(final DatabaseHandler databaseHandler, final User user, final Activity activity) {
		if (shouldStartNewGame(activity) && checkGamePermission(databaseHandler, user, activity)) {
			setLastRefresh(activity);

			QkApiWrapper.getInstance(activity).startNewBotGame().enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(activity) {
				@Override
				protected void onApiSuccess(final JSONObject response) {
					final QkGame game = QkGaeJsonHelper.gameFromJson(activity, response.optJSONObject("game"), databaseHandler, user);
					QkGaeJsonHelper.saveCoins(response.optJSONObject("coins"), user, databaseHandler);

					QkSettingsHelper.incGameModesStarted(activity, game.getMode());
					Intent i = new Intent(activity, GameTableActivity.class);
					// CLEAR_TOP with SINGLE_TOP brings an open game table to the front instead of
					// stacking a second one on top of it.
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					i.putExtra(DatabaseHandler.KEY_USER_ID, user.getId());
					activity.startActivity(i);
				}
			});
		}
	}
	
	/**
	 * Returns false when throttled; otherwise it returns whatever createGamePermissionHelper
	 * returns.
	 */
	public static boolean createGamePermission(final DatabaseHandler databaseHandler, final User user, final User opponent,
											   final int gameMode, final Context context, boolean isRecommendation) {
		if (shouldStartNewGame(context)) {
			return createGamePermissionHelper(databaseHandler, user, opponent, gameMode, context, isRecommendation);
		}
		
		return false;
	}

	private static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences("LAST_GAME_START", 0);
	}

	/**
	 * Returns false only for an existing game against a human. That game gets a dialog if it is
	 * waiting for acceptance or is active/pending; a human game in any other state is blocked
	 * without a dialog. A null game or a bot opponent returns true.
	 */
	public static boolean handleAlreadyPlayingPermission(Context context, QkGame currentGame) {
		if (currentGame != null) {
			final User opponent = currentGame.getOpponent();
			final boolean isBot = opponent.isNotHuman();
			if (!isBot) {
				if (currentGame.isWaitingForAccept()) {
					QkHelper.showCustomOkDialog(context, context.getString(R.string.error_already_invited_title),
												String.format(context.getString(R.string.error_already_invited_xx),
															  opponent.getName(), opponent.getName()));
				} else if (currentGame.isActiveOrPendingGame()) {
					QkHelper.showCustomOkDialog(context, context.getString(R.string.error_already_playing_title),
												String.format(context.getString(R.string.error_already_playing_vs_x),
															  opponent.getName()));
				}
				return false;
			}
		}
		return true;
	}

	/**
	 * Mode 1 is started directly when only lifeline mode is used; mode 0 is started when lifeline
	 * mode is off; otherwise the selector screen lets the user choose. A negative request code
	 * means no result is delivered back.
	 */
	public static void openGameModeSelector(Activity activity, User user, final DatabaseHandler databaseHandler) {
		QkSettingsHelper settings = databaseHandler.getSettings();
		if (QkSettingsHelper.isOnlyUsingLifelineMode(activity)) {
			createRandomGamePermission(databaseHandler, user, 1, activity);
		} else if (settings.isUsingLifeLineMode()) {
			
			Intent i = new Intent(activity, QkGameModeSelectorActivity.class);
			i.putExtra(DatabaseHandler.KEY_USER_ID, user.getId());
			activity.startActivityForResult(i, -1);
		} else {
			createRandomGamePermission(databaseHandler, user, 0, activity);
		}
	}

	public static boolean openGameModeSelector(final Context context, final User user, final User opponent,
											   final DatabaseHandler databaseHandler) {
		return openGameModeSelector(context, user, opponent, databaseHandler, false);
	}
	
	/**
	 * Returns true only when the helper enqueued a game against a human; the selector branch
	 * always returns false because the game is created later on that screen.
	 */
	public static boolean openGameModeSelector(final Context context, final User user, final User opponent,
											   final DatabaseHandler databaseHandler, boolean isRecommendation) {
		boolean didCreateGame = true;
		QkSettingsHelper settings = databaseHandler.getSettings();

		if (QkSettingsHelper.isOnlyUsingLifelineMode(context)) {
			didCreateGame = createGamePermission(databaseHandler, user, opponent, 1, context, isRecommendation);
		} else if (settings.isUsingLifeLineMode()) {
			// An existing game with this opponent is checked before the selector opens, so a
			// blocked user sees the "already playing" dialog instead.
			final QkGame currentGame = (QkGame) databaseHandler.getActiveGameBetween(user, opponent.getId());
			if (handleAlreadyPlayingPermission(context, currentGame)) {

				Intent i = new Intent(context, QkGameModeSelectorActivity.class);
				i.putExtra(DatabaseHandler.KEY_USER_ID, user.getId());
				i.putExtra(QkGameModeSelectorActivity.KEY_OPPONENT_ID, opponent.getId());
				i.putExtra(QkGameModeSelectorActivity.KEY_OPPONENT_NAME, opponent.getName());
				i.putExtra(QkGameModeSelectorActivity.KEY_WAS_RECOMMENDED, isRecommendation);

				// startActivityForResult exists only on Activity, so other contexts fall back to
				// startActivity.
				if (context instanceof Activity) {
					((Activity) context).startActivityForResult(i, -1);
				} else {
					context.startActivity(i);
				}
			}
			didCreateGame = false;
		} else {
			didCreateGame = createGamePermission(databaseHandler, user, opponent, 0, context, isRecommendation);
		}
		return didCreateGame;
	}
	
	/**
	 * commit() writes synchronously, so a shouldStartNewGame call made right after this one
	 * already sees the new time.
	 */
	public static void setLastRefresh(final Context context) {
		SharedPreferences prefs = getPrefs(context);

		long lastTime = System.currentTimeMillis();

		SharedPreferences.Editor edit = prefs.edit();
		edit.putLong(KEY_LAST_GAME_START, lastTime);

		edit.commit();
	}

	/**
	 * A missing key defaults to 0, so the first start is always allowed. Example: last start at
	 * 10,000 ms and now 10,800 gives 800, which is not > 1000, so false; at 11,001 the difference
	 * is 1,001, so true.
	 */
	public static boolean shouldStartNewGame(final Context context) {
		SharedPreferences prefs = getPrefs(context);
		long lastRefreshTime = prefs.getLong(KEY_LAST_GAME_START, 0);
		long currentTime = System.currentTimeMillis();

		long startDiff = 1000; //1 second

		return (currentTime - lastRefreshTime) > startDiff;
	}

	/**
	 * Returns true only after a request to start a game against a human has been enqueued. A bot
	 * game may also be started but leaves the result false. Nothing happens when
	 * handleAlreadyPlayingPermission blocks.
	 */
	public static boolean createGamePermissionHelper(final DatabaseHandler databaseHandler,
													  final User user,
													  final User opponent,
													  final int gameMode,
													  final Context context,
													  boolean isRecommendation) {
		boolean didCreateGame = false;

		final QkGame currentGame = (QkGame) databaseHandler.getActiveGameBetween(user, opponent.getId());
		if (handleAlreadyPlayingPermission(context, currentGame)) {
			final boolean isBot = opponent.isNotHuman();

			if (isBot) {
				
				if (checkGamePermission(databaseHandler, user, context)) {
					setLastRefresh(context);
					QkErrorDialogAgnosticErrorTriggersDialogCallback callback =
							new QkErrorDialogAgnosticErrorTriggersDialogCallback(context) {
						@Override
						protected void onApiSuccess(final JSONObject response) {

							final QkGame game = QkGaeJsonHelper.gameFromJson(context, response.optJSONObject("game"), databaseHandler, user);
							QkGaeJsonHelper.saveCoins(response.optJSONObject("coins"), user, databaseHandler);

							QkSettingsHelper.incGameModesStarted(context, game.getMode());
							Intent i = new Intent(context, GameTableActivity.class);
							i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
							i.putExtra(DatabaseHandler.KEY_USER_ID, user.getId());
							context.startActivity(i);
						}
					};
					// The enterprise product always requests a bot game and ignores gameMode;
					// other products request a random game in the given mode.
					if (ProductHelper.getProduct(context) == ProductHelper.PRODUCT_QUIZKAMPEN_ENTERPRISE) {
						QkApiWrapper.getInstance(context).startNewBotGame().enqueue(callback);
					} else {
						QkApiWrapper.getInstance(context).startNewRandomGame(gameMode).enqueue(callback);
					}
				}
			} else {
				// A human opponent gets a new game only when no active game exists between the two
				// users.
				if (currentGame == null) {
					
					if (checkGamePermission(databaseHandler, user, context)) {
						setLastRefresh(context);
						QkApiWrapper.getInstance(context).startNewGame(opponent, gameMode, isRecommendation)
									.enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(
											context) {
										
										@Override
										protected void onApiError(final JSONObject response) {
											// The server's popup title and message are handed to
											// the mode selector screen so it can show them before
											// it finishes; from any other context the error builds
											// a dialog that is never shown.
											final CustomDialog.Builder dialog = new CustomDialog.Builder(mContext).setShowClose(
													true).setCancelable(true).withTitle(
													response.optString("popup_title")).withText(response.optString("popup_mess"));
											if (mContext instanceof QkGameModeSelectorActivity) {
												((QkGameModeSelectorActivity) mContext).setBeforeFinishDialog(dialog);
											}
										}
										
										@Override
										protected void onApiSuccess(final JSONObject response) {
											final JSONObject jsonGame = response.optJSONObject("game");
											final QkGame newGame = QkGaeJsonHelper.gameFromJson(context, jsonGame, databaseHandler, user);
											QkGaeJsonHelper.saveCoins(response.optJSONObject("coins"), user, databaseHandler);

											QkSettingsHelper.incGameModesStarted(context, newGame.getMode());
											// True only when the key is present and its value is
											// true.
											final boolean connectedInactiveUser =
													response.has("connect_inactive_user") && response.optBoolean("connect_inactive_user");
											
											Intent i = new Intent(context, GameTableActivity.class);
											i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
											if (!(context instanceof Activity)) {
												// A context that is not an Activity has no task of
												// its own, so the game table is started in a new,
												// cleared task.
												i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
											}
											i.putExtra(DatabaseHandler.KEY_USER_ID, user.getId());
											if (connectedInactiveUser) {
												// Tells the game table the name of the inactive
												// opponent the server matched.
												i.putExtra("inactive_player", opponent.getName());
											}
											context.startActivity(i);
										}
									});
						// Set as soon as the request is enqueued, before the server has answered.
						didCreateGame = true;
					}
				}
			}
		}
		return didCreateGame;
	}

	/**
	 * Random-game start with the same throttle and limit checks as the bot start; its error
	 * handling matches the human-game case.
	 */
	public static void createRandomGamePermission(final DatabaseHandler databaseHandler, final User user, final int gameMode,
												  final Activity activity) {
		if (shouldStartNewGame(activity) && checkGamePermission(databaseHandler, user, activity)) {
			setLastRefresh(activity);

			QkApiWrapper.getInstance(activity).startNewRandomGame(gameMode).enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(
					activity) {
				
				@Override
				protected void onApiError(final JSONObject response) {
					final CustomDialog.Builder dialog = new CustomDialog.Builder(mContext).setShowClose(true).setCancelable(true)
																							.withTitle(response.optString("popup_title"))
																							.withText(response.optString("popup_mess"));
					if (mContext instanceof QkGameModeSelectorActivity) {
						((QkGameModeSelectorActivity) mContext).setBeforeFinishDialog(dialog);
					}
				}
				
				@Override
				protected void onApiSuccess(final JSONObject response) {
					final QkGame game = QkGaeJsonHelper.gameFromJson(activity, response.optJSONObject("game"), databaseHandler, user);
					QkGaeJsonHelper.saveCoins(response.optJSONObject("coins"), user, databaseHandler);

					QkSettingsHelper.incGameModesStarted(activity, game.getMode());

					Intent i = new Intent(activity, GameTableActivity.class);
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					i.putExtra(DatabaseHandler.KEY_USER_ID, user.getId());
					activity.startActivity(i);
				}
			});
		}
	}
}
