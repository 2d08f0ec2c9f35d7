/*
 * Builds a dialog that presents one recommended opponent with an avatar, a name and a
 * mutual-opponents line, plus two buttons to start a game or to add the opponent as a friend. The
 * constructor builds the whole view tree at once through initDialog. initDialog calls
 * createDialogContent and createButtons, and createButton wraps each label in a clickable layout
 * bound to one of the two listener fields. Each button logs analytics events tagged with the
 * hosting screen, acts through the callbacks passed in, and closes the dialog.
 */
package se.brisatra.quizkampen.dialogs;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

import se.brisatra.quizkampen.act.gametable.GameTableActivity;
import se.brisatra.quizkampen.act.newgame.NewGameActivity;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.callback.QkErrorDialogAgnosticErrorTriggersDialogCallback;
import se.brisatra.quizkampen.connection.client.QkApiWrapper;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.dialogs.custom.CustomDialog;
import se.brisatra.quizkampen.helpers.BigQueryEventsHelper;
import se.brisatra.quizkampen.helpers.FbEventsHelper;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.helpers.QkHelper;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.helpers.RecommendedHelper;
import se.brisatra.quizkampen.helpers.bigquery.AbstractBigQueryLoggerDelegate;
import se.brisatra.quizkampen.helpers.bigquery.BigQueryLoggerDelegateProvider;
import se.brisatra.quizkampen.helpers.facebook.AbstractFacebookLoggerDelegate;
import se.brisatra.quizkampen.helpers.facebook.FacebookLoggerDelegateProvider;
import se.brisatra.quizkampen.models.User;
import se.brisatra.quizkampen.views.AvatarFactory;
import se.brisatra.quizkampen.views.FeoAutoFitTextView2;

public class RecommendedOpponentDialog {
   private final DatabaseHandler dbHandler;
   private final CustomDialog mDialog;
   private final Activity activity;
   private final User opponent;
   private final User user;
   QkSettingsHelper qkSettingsHelper;
   LinearLayout bodyBase;
   /**
    * Pixel size read from a dimension resource in initDialog and reused as padding and margins for
    * the body, the content and the buttons; it stays zero until initDialog runs.
    */
   int verticalMargin;
   private Runnable addFriendCallback;
   private Runnable startGameCallback;
   private AbstractFacebookLoggerDelegate fbLogger;
   private AbstractBigQueryLoggerDelegate bqLogger;

   public RecommendedOpponentDialog(
      @NonNull Activity activity,
      User user,
      User opponent,
      DatabaseHandler dbHandler,
      QkSettingsHelper qkSettingsHelper,
      Runnable addFriendCallback,
      Runnable startGameCallback
   ) {
      this.dbHandler = dbHandler;
      this.qkSettingsHelper = qkSettingsHelper;
      this.user = user;
      this.opponent = opponent;
      this.activity = activity;
      // This has to come after activity, user and opponent are assigned, because the view tree
      // built here reads them. The two listener fields are already set, since field initializers
      // run before this body. The callbacks and loggers assigned below are only read later, at
      // click time.
      mDialog = initDialog(activity);
      this.addFriendCallback = addFriendCallback;
      this.startGameCallback = startGameCallback;
      this.fbLogger = FacebookLoggerDelegateProvider.newLogger(this.activity);
      this.bqLogger = BigQueryLoggerDelegateProvider.newLogger(this.activity);
   }

   final View.OnClickListener onPlayClickListener = new View.OnClickListener() {
      @Override public void onClick(View v) {
         // Users are compared by id. Choosing oneself shows an error popup and leaves this dialog
         // open, with no logging and no callback.
         if (opponent.getId() == user.getId()) {
            final CustomDialog dialog = QkHelper.getCustomOkDialog(activity,
               activity.getText(R.string.search_no_split_person),
               activity.getText(R.string.search_cant_play_yourself));
            activity.runOnUiThread(new Runnable() {
               @Override public void run() {
                  dialog.show();
               }
            });
         } else {
            // The source stays null when the host is neither of the two known screens.
            FbEventsHelper.StartedGameValues src = null;
            if (activity instanceof GameTableActivity) {
               src = FbEventsHelper.StartedGameValues.GAME_TABLE;
            } else if (activity instanceof NewGameActivity) {
               src = FbEventsHelper.StartedGameValues.START_NEW_GAME;
            }
            FbEventsHelper.recommendedStartedGame(fbLogger, qkSettingsHelper, opponent, src);
            BigQueryEventsHelper.recommendedStartedGame(bqLogger, opponent);
            // The game callback runs before the dialog closes.
            startGameCallback.run();
            mDialog.dismiss(true);
         }
      }
   };

   final View.OnClickListener onFriendClickListener = new View.OnClickListener() {
      @Override public void onClick(View v) {
         FbEventsHelper.AddedFriendValues src = null;
         if (activity instanceof GameTableActivity) {
            src = FbEventsHelper.AddedFriendValues.GAME_TABLE;
         } else if (activity instanceof NewGameActivity) {
            src = FbEventsHelper.AddedFriendValues.START_NEW_GAME;
         }
         // Both events are logged before the checks below, so they are recorded even when the
         // opponent is already a friend or is the user.
         FbEventsHelper.recommendedAddedFriend(fbLogger, qkSettingsHelper, opponent, src);
         BigQueryEventsHelper.recommendedAddedFriend(bqLogger, opponent);
         boolean existInFriendList = dbHandler.isFriend(user.getId(), opponent.getId());
         boolean isMyself = user.getId() == opponent.getId();
         // Only a user who is not yet a friend and not oneself triggers the request.
         // addFriendCallback runs only when the API reports success; failures are left to the
         // error handling of the callback class.
         if (!existInFriendList && !isMyself) {

            QkApiWrapper.getInstance(activity).addFriend(opponent).enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(activity) {
               @Override protected void onApiSuccess(JSONObject jsonObject) {
                  addFriendCallback.run();
               }
            });
         }
         // The dialog closes right away, without waiting for the reply to the request.
         mDialog.dismiss(true);
      }
   };

   private CustomDialog initDialog(@NonNull Context activity) {

      CustomDialog.Builder builder = new CustomDialog.Builder(activity);
      // Read before any child view is created, because createDialogContent and createButtons use
      // it for padding and margins.
      verticalMargin = (int) this.activity.getResources().getDimension(R.dimen.qk_top_margin);
      bodyBase = new LinearLayout(activity);
      bodyBase.setOrientation(LinearLayout.VERTICAL);
      bodyBase.setPadding(verticalMargin, verticalMargin, verticalMargin, verticalMargin);

      PaintDrawable paintDrawable =
         new PaintDrawable(ContextCompat.getColor(activity, R.color.custom_popup_default_background));
      // setBackground exists only from API 16; older versions use the older setBackgroundDrawable
      // call.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
         bodyBase.setBackground(paintDrawable);
      } else {
         bodyBase.setBackgroundDrawable(paintDrawable);
      }

      FrameLayout dialogContent = createDialogContent();

      LinearLayout buttons = createButtons();

      LinearLayout.LayoutParams layoutParams =
         new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

      // Content goes above the button row, and the row is stretched to the full body width.
      bodyBase.addView(dialogContent);
      bodyBase.addView(buttons, layoutParams);

      builder.withTitle(R.string.recommended_opponents_header_title);
      builder.withBody(bodyBase);
      // The dialog can be dismissed by back or by its close button, without choosing either
      // action.
      builder.setCancelable(true);
      builder.setShowClose(true);
      return builder.build();
   }

   public LinearLayout createButton(Drawable background, String text, View.OnClickListener clickListener) {
      // Button height works out to 8% of the display height: 20% here, then divided by 2.5 below.
      // For example, a 1920 px tall display gives 384, then (int) 153.6 = 153 px.
      Display display = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      int height;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
         Point size = new Point();
         display.getSize(size);
         height = (int) (size.y * 0.2);
      } else {
         height = (int) (display.getHeight() * 0.2);
      }
      LinearLayout.LayoutParams layoutParams =
         new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, (int) (height / 2.5f));
      LinearLayout layout = new LinearLayout(activity);
      TextView button = new FeoAutoFitTextView2(activity);
      button.setMaxLines(1);

      button.setText(text);
      button.setPadding(verticalMargin, verticalMargin, verticalMargin, verticalMargin);
      button.setTypeface(Typeface.DEFAULT_BOLD);
      button.setGravity(Gravity.CENTER);
      FeoGraphicsHelper.addMiguelStyle1(button);

      // Below Jelly Bean the background goes on the wrapper layout; otherwise it goes on the text
      // view itself.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
         layout.setBackgroundDrawable(background);
      } else {
         button.setBackground(background);
      }

      // The listener is set on the wrapper, which is made clickable, so a tap anywhere in it
      // counts.
      layout.setClickable(true);
      layout.addView(button, layoutParams);
      layout.setOnClickListener(clickListener);

      return layout;
   }

   public LinearLayout createButtons() {
      LinearLayout buttons = new LinearLayout(activity);
      buttons.setOrientation(LinearLayout.HORIZONTAL);
      // Zero width with weight 0.5 on each button splits the row equally between the two.
      LinearLayout.LayoutParams layoutParams =
         new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.5f);
      layoutParams.setMargins(verticalMargin, verticalMargin, verticalMargin, verticalMargin);
      layoutParams.gravity = Gravity.CENTER;

      LinearLayout startGameButton = createButton(ContextCompat.getDrawable(activity,
         R.drawable.game_completed_green_button_selector), activity.getString(R.string.game_play_button), onPlayClickListener);
      LinearLayout addFriendButton = createButton(ContextCompat.getDrawable(activity,
         R.drawable.game_completed_blue_button_selector), activity.getString(R.string.wp_game_plus_friend), onFriendClickListener);

      buttons.addView(startGameButton, layoutParams);
      buttons.addView(addFriendButton, layoutParams);

      return buttons;
   }

   public FrameLayout createDialogContent() {
      LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      // Inflated without a parent; the view is attached to bodyBase by initDialog. The bottom
      // padding separates it from the buttons.
      FrameLayout rootView = (FrameLayout) inflater.inflate(R.layout.logged_in_avatar_fragment, null, false);
      rootView.setPadding(0, 0, 0, verticalMargin);

      ImageView image = (ImageView) rootView.findViewById(R.id.avatarImage);
      TextView label = (TextView) rootView.findViewById(R.id.loggedInAsText);
      TextView name = (TextView) rootView.findViewById(R.id.usernameText);

      boolean mine = false;
      AvatarFactory.setAvatarForUser(activity, image, opponent, mine, null);

      // The view with id loggedInAsText shows the opponent's name, and the usernameText view below
      // shows the mutual-opponents text.
      label.setText(opponent.getName());

      FeoGraphicsHelper.addMiguelStyle3(label);
      // The font sizes come from theme attributes already in pixels, so COMPLEX_UNIT_PX applies
      // them without further scaling.
      label.setTextSize(TypedValue.COMPLEX_UNIT_PX,
         FeoGraphicsHelper.getStyledAttributePixelSize(activity, R.attr.font_size_nickname));

      name.setText(RecommendedHelper.getMutualOpponentsDialogText(activity, opponent));
      FeoGraphicsHelper.addMiguelStyle3(name);
      name.setTextSize(TypedValue.COMPLEX_UNIT_PX,
         FeoGraphicsHelper.getStyledAttributePixelSize(activity, R.attr.font_size_small));
      name.setTypeface(Typeface.DEFAULT);

      return rootView;
   }

   /**
    * The dialog is fully built in the constructor, so this only displays it.
    */
   public void show() {
      mDialog.show();
   }
}
