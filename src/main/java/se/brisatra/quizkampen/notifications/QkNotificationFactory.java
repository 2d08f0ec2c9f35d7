/*
 * Builds Notification objects for custom push types: a friend invite, a friend challenge, a
 * mutual-friend challenge and a monthly quiz invite. Each method fills a
 * NotificationCompat.Builder and returns the built result without posting it; QkGcmListenerService
 * posts three of them under the matching ID_ constants. Most of the methods replace the standard
 * layout with RemoteViews that show the other player's avatar or a flag over a generated
 * background bitmap, then attach a PendingIntent that opens the game table or a game.
 * getGameCellBackground supplies the tinted background used by both friend layouts.
 */
package se.brisatra.quizkampen.notifications;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.RemoteViews;

import se.brisatra.quizkampen.act.game.GameActivity;
import se.brisatra.quizkampen.act.gametable.GameTableActivity;
import se.brisatra.quizkampen.adapters.QkColorHelper;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.helpers.DpHelper;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.models.User;
import se.brisatra.quizkampen.models.monthlyquiz.QkMonthlyQuiz;
import se.brisatra.quizkampen.views.AvatarFactory;

public class QkNotificationFactory {

	/**
	 * Action of the broadcast sent when the close button in the expanded monthly-quiz view is
	 * tapped.
	 */
	public static String INTENT_KEY_CLOSE_NOTIFICATION = "CLOSE_NOTIFICATION";
	/**
	 * Extra key for the event-name string put on the friend click intents, e.g.
	 * "facebook_friend_push_clicked".
	 */
	public static String KEY_BIGQUERY_EVENT_NAME = "BIGQUERY_EVENT_NAME";

	/**
	 * Set to true in both friend click intents, so GameTableActivity sees the launch as a friend
	 * push.
	 */
	public static String INTENT_KEY_INVITE_FACEBOOK_FRIEND = "INVITE_FACEBOOK_FRIEND";
	public static int REQUEST_CODE_FB_INVITE = 24000;

	// NOTIFICATION IDs to client
	public static int ID_INVITE_TO_MONTHLY_QUIZ = 1;
	/**
	 * Each custom type has its own id, so a new push of one type replaces only the previous push
	 * of that type and never the plain message under id 0.
	 */
	public static int ID_FACEBOOK_INVITE_NOTIFICATION = 2;
	public static int ID_CHALLENGE_FRIEND = 3;

	/**
	 * The title shows the user's name, the text is a fixed string, and the real name appears as an
	 * extra line when present. A tap opens GameTableActivity with the user as "opponent". message
	 * is used only for the ticker and the standard content text.
	 */
	public static Notification facebookInvitePlayerPush(Context context, String message, User challengeeUser) {

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

		// GENERAL BIG NAVIGATION ICON
		Bitmap bm = FeoGraphicsHelper.decodeResource(context, R.drawable.icon);
		builder.setLargeIcon(bm);

		// THIS SHOWS IN THE SYSTEM NOTIFICATION BAR
		int smallIcon = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.drawable.notification_icon_new
				: R.drawable.notification_icon;

		// NOTIFICATION SOUND
		if (QkSettingsHelper.isUsingNotificationSound(context)) {
			// The sound is attached only while the sound setting is on, so turning it off gives a
			// silent notification.
			builder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/2131165190"));
		}

		builder.setTicker(message);
		builder.setContentTitle(QkSettingsHelper.getApplicationName(context));
		builder.setSmallIcon(smallIcon);
		builder.setContentText(message);

		String title = context.getString(R.string.challenge_friend_notification_title);
		// The title string must have one placeholder, which is filled with the user's name.
		title = String.format(title, challengeeUser.getName());

		String text = context.getString(R.string.challenge_facebook_friend_notification_message);
		// When this is null, the description view stays GONE as set below.
		String description = challengeeUser.getRealName();

		RemoteViews mQkFacebookFriendInvite = new RemoteViews(context.getPackageName(), R.layout.challenge_friend_notification_layout);

		BitmapDrawable avatarDrawable = (BitmapDrawable) AvatarFactory.getAvatarDrawable(context, challengeeUser);
		// AvatarFactory must return a BitmapDrawable here, or the cast throws ClassCastException.
		mQkFacebookFriendInvite.setImageViewBitmap(com.facebook.R.id.image, avatarDrawable.getBitmap());
		// setBitmap calls setImageBitmap by name on the remote ImageView, passing the tinted cell
		// background.
		mQkFacebookFriendInvite.setBitmap(R.id.background_image, "setImageBitmap", getGameCellBackground(context));
		mQkFacebookFriendInvite.setViewVisibility(R.id.description, View.GONE);
		mQkFacebookFriendInvite.setTextViewText(com.facebook.R.id.title, title);
		mQkFacebookFriendInvite.setTextViewText(com.facebook.R.id.text, text);

		if (description != null) {
			// ALIGN THE BACKGROUND IMAGE
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				int paddingY = DpHelper.dipsToIntPixels(10, context);
				mQkFacebookFriendInvite.setViewPadding(R.id.notification_content, 0, 0, 0, 0);
				mQkFacebookFriendInvite.setViewPadding(com.facebook.R.id.image, 0, paddingY, 0, paddingY);
			}
			mQkFacebookFriendInvite.setViewVisibility(R.id.description, View.VISIBLE);
			mQkFacebookFriendInvite.setTextViewText(R.id.description, description);
		}

		// The custom view replaces the standard title and text layout, which means the content
		// title and text set above are not shown in it.
		builder.setCustomContentView(mQkFacebookFriendInvite);

		// INTENT
		Intent qkIntent;
		qkIntent = new Intent(context, GameTableActivity.class);
		// The current user id goes along so the game table opens for the account that is logged
		// in.
		qkIntent.putExtra(DatabaseHandler.KEY_USER_ID, QkSettingsHelper.getCurrentUserId(context));
		qkIntent.putExtra("opponent", challengeeUser);
		qkIntent.putExtra(INTENT_KEY_INVITE_FACEBOOK_FRIEND, true);
		qkIntent.putExtra(KEY_BIGQUERY_EVENT_NAME, "facebook_friend_push_clicked");

		qkIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		// FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent with
		// these. The match ignores extras, and both friend methods use request code 0 and
		// GameTableActivity.
		PendingIntent contentIntent = PendingIntent
				.getActivity(context, 0, qkIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		builder.setContentIntent(contentIntent);

		// BUILD NOTIFICATION
		Notification notification = builder.build();

		return notification;
	}

	/**
	 * Works like facebookInvitePlayerPush but uses a fixed challenge text, shows no description
	 * line, binds the tap to the layout view and logs a different event name.
	 */
	public static Notification challengeFriendNotification(Context context, User challengee, String message) {
		String otherUserName = challengee.getName();

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

		// GENERAL BIG NAVIGATION ICON
		Bitmap bm = FeoGraphicsHelper.decodeResource(context, R.drawable.icon);
		builder.setLargeIcon(bm);

		// THIS SHOWS IN THE SYSTEM NOTIFICATION BAR
		int smallIcon = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.drawable.notification_icon_new
				: R.drawable.notification_icon;

		// NOTIFICATION SOUND
		if (QkSettingsHelper.isUsingNotificationSound(context)) {
			builder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/2131165190"));
		}

		builder.setTicker(message);
		builder.setContentTitle(QkSettingsHelper.getApplicationName(context));
		builder.setSmallIcon(smallIcon);
		builder.setContentText(message);

		String title = context.getString(R.string.challenge_friend_notification_title);
		title = String.format(title, otherUserName);

		String text = context.getString(R.string.challenge_friend_notification_message);

		RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.challenge_friend_notification_layout);

		BitmapDrawable avatarDrawable = (BitmapDrawable) AvatarFactory.getAvatarDrawable(context, challengee);
		remoteViews.setImageViewBitmap(com.facebook.R.id.image, avatarDrawable.getBitmap());
		remoteViews.setBitmap(R.id.background_image, "setImageBitmap", getGameCellBackground(context));

		remoteViews.setTextViewText(com.facebook.R.id.title, title);
		remoteViews.setTextViewText(com.facebook.R.id.text, text);

		builder.setCustomContentView(remoteViews);

		// INTENT
		Intent qkIntent;
		qkIntent = new Intent(context, GameTableActivity.class);
		qkIntent.putExtra(DatabaseHandler.KEY_USER_ID, QkSettingsHelper.getCurrentUserId(context));
		qkIntent.putExtra("opponent", challengee);
		qkIntent.putExtra(INTENT_KEY_INVITE_FACEBOOK_FRIEND, true);
		qkIntent.putExtra(KEY_BIGQUERY_EVENT_NAME, "rematch_detection_push_clicked");

		qkIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		PendingIntent contentIntent = PendingIntent
				.getActivity(context, 0, qkIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		// The tap is bound to the layout root inside the custom view, not set as the builder's
		// content intent.
		remoteViews.setOnClickPendingIntent(R.id.layout, contentIntent);

		// BUILD NOTIFICATION
		Notification notification = builder.build();

		return notification;
	}

	/**
	 * Fills a flag layout with fixed strings and takes the background avatar from sender. The
	 * RemoteViews are never attached to the builder, so the returned notification carries no
	 * content from this method.
	 */
	public static Notification challengeMutualFriendNotification(Context context, User originalSender, User sender) {

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

		String title = context.getString(R.string.challenge_mutual_friend_notification_title);
		String text = context.getString(R.string.challenge_mutual_friend_notification_message);

		RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.mq_notification_layout);
		remoteViews.setImageViewResource(com.facebook.R.id.image, R.drawable.flag_with_pole);
		remoteViews.setTextViewText(com.facebook.R.id.title, title);
		remoteViews.setTextViewText(com.facebook.R.id.text, text);

		BitmapDrawable avatarDrawable = (BitmapDrawable) AvatarFactory.getAvatarDrawable(context, sender);
		remoteViews.setImageViewBitmap(R.id.background_image, avatarDrawable.getBitmap());

		return builder.build();
	}

	/**
	 * Decodes the cell drawable, copies it without its last row and column (e.g. 100x60 becomes
	 * 99x59), and draws it through a colour filter. The filter uses the active-cell colour derived
	 * from the user's background setting.
	 */
	private static Bitmap getGameCellBackground(Context context) {

		Resources resources = context.getResources();
		Bitmap b = BitmapFactory.decodeResource(resources, R.drawable.cell_all_round);
		Bitmap bg = Bitmap.createBitmap(b, 0, 0, b.getWidth() - 1, b.getHeight() - 1);
		Canvas c = new Canvas(bg);
		Paint paint = new Paint();

		int color = QkSettingsHelper.getBackgroundInt(context);
		int activeCellNormalColor = QkColorHelper.getActiveCellNormalColor(color, context);
		// DARKEN keeps, per channel, the darker of each pixel and the filter colour, so light
		// areas take on the tint and dark areas stay dark.
		paint.setColorFilter(new PorterDuffColorFilter(activeCellNormalColor, PorterDuff.Mode.DARKEN));

		c.drawBitmap(bg, 0, 0, paint);
		return bg;
	}

	/**
	 * Builds a collapsed view and an expanded view over a rounded rectangle in colorStr that is as
	 * large as the screen. A tap on either view opens GameActivity for gameId, and the close
	 * button in the expanded view sends the close broadcast.
	 */
	public static Notification inviteToMonthlyQuizNotification(
			@NonNull Context context,
			String inviteMessage, long gameId, String challenger,
			String quizName, String colorStr) {

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

		// GENERAL BIG NAVIGATION ICON
		Bitmap bitmap = FeoGraphicsHelper.decodeResource(context, R.drawable.icon);
		builder.setLargeIcon(bitmap);

		// THIS SHOWS IN THE SYSTEM NOTIFICATION BAR
		int smallIcon = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.drawable.notification_icon_new
				: R.drawable.notification_icon;

		// NOTIFICATION SOUND
		if (QkSettingsHelper.isUsingNotificationSound(context)) {
			builder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/2131165190"));
		}

		builder.setTicker(inviteMessage);

		// BUILD THE BACKGROUND BITMAP

		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);

		// One pixel per screen pixel at 4 bytes each: a 1080x1920 screen gives 1080*1920*4 =
		// 8,294,400 bytes.
		Bitmap background = Bitmap.createBitmap(size.x, size.y, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(background);

		Paint paint = new Paint();
		// Color.parseColor throws IllegalArgumentException unless colorStr is a colour it accepts,
		// such as "#RRGGBB" or "#AARRGGBB".
		paint.setColor(Color.parseColor(colorStr));

		// A 3 dp corner radius converted to pixels for this screen's density.
		float cornerRadius = DpHelper.asIntPixels(3.0F, context);
		RectF backgroundRect = new RectF(0, 0, background.getWidth(), background.getHeight());
		canvas.drawRoundRect(backgroundRect, cornerRadius, cornerRadius, paint);

		// BUILD THE TITLE TEXT
		StyleSpan bold = new StyleSpan(Typeface.BOLD);

		// The format string takes the challenger first and the quiz name second.
		String description = String.format(context.getString(R.string.monthly_quiz_notification_invite_text),
				challenger, quizName);

		SpannableString qName = new SpannableString(quizName);
		SpannableString inviteMessageSpannable = new SpannableString(description);

		// Bold covers the whole quiz name. The full description is made bold on the next line.
		qName.setSpan(bold, 0, quizName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		inviteMessageSpannable.setSpan(bold, 0, description.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		// THIS IS THE INITIAL VIEW
		RemoteViews notificationView = new RemoteViews(context.getPackageName(), R.layout.mq_notification_layout);
		notificationView.setImageViewResource(com.facebook.R.id.image, R.drawable.flag_with_pole);
		notificationView.setTextViewText(com.facebook.R.id.title,
				String.format(context.getString(R.string.monthly_quiz_notification_invite_title), challenger));
		// The collapsed view shows the title with the challenger's name and the bold quiz name as
		// its text.
		notificationView.setTextViewText(com.facebook.R.id.text, qName);
		notificationView.setImageViewBitmap(R.id.background_image, background);

		// THIS IS THE FULL VIEW
		RemoteViews expandedView = new RemoteViews(context.getPackageName(), R.layout.mq_notification_layout_big);
		// The expanded view uses the waving flag and shows the whole bold description in place of
		// the short text.
		expandedView.setImageViewResource(com.facebook.R.id.image, R.drawable.flag_wave);
		expandedView.setTextViewText(com.facebook.R.id.text, inviteMessageSpannable);
		expandedView.setImageViewBitmap(R.id.background_image, background);

		builder.setCustomContentView(notificationView);
		builder.setCustomBigContentView(expandedView);
		builder.setSmallIcon(smallIcon);

		// INTENT
		Intent intent = new Intent(context, GameActivity.class);
		// FLAG_ACTIVITY_CLEAR_TOP removes any activities above an existing GameActivity in the
		// task, so that instance is brought to the front.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra(DatabaseHandler.KEY_GAME_ID, gameId);
		intent.putExtra(DatabaseHandler.KEY_USER_ID, QkSettingsHelper.getCurrentUserId(context));
		// Passes the id this notification is posted under, so GameActivity knows which
		// notification launched it.
		intent.putExtra(GameActivity.KEY_NOTIFICATION_ID, ID_INVITE_TO_MONTHLY_QUIZ);
		// The Class object itself goes in as a Serializable extra.
		intent.putExtra("game_type", QkMonthlyQuiz.class);

		// PENDINGINTENTS
		PendingIntent closeIntent = PendingIntent.getBroadcast(context, 0,
				new Intent(INTENT_KEY_CLOSE_NOTIFICATION), 0);

		// FLAG_UPDATE_CURRENT puts this game's id and extras into any existing matching
		// PendingIntent for GameActivity.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		// Both views open the game on tap; only the expanded view also has a close button.
		notificationView.setOnClickPendingIntent(R.id.layout, contentIntent);
		expandedView.setOnClickPendingIntent(R.id.layout, contentIntent);
		expandedView.setOnClickPendingIntent(R.id.close, closeIntent);

		// BUILD NOTIFICATION
		Notification notification = builder.build();


		return notification;

	}

}
