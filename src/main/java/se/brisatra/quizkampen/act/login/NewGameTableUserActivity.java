/*
 * Creates a guest account from a username alone and opens the game table for it. onCreate opens
 * the database, builds the whole screen in code with initGUI, then starts a tutorial overlay
 * around the username field with initTutorial. initTutorial reads usernameEditText, which initGUI
 * sets, so that order is required. The Done key, or the tutorial's OK listener, calls
 * submitUsername. On a logged_in response, submitUsername saves the user, marks it as a guest, and
 * createdUser starts GameTableActivity with the new id and finishes with result 1.
 * createPlayButton is static and builds a play-button layout whose parts are sized as fractions of
 * a given width.
 */
package se.brisatra.quizkampen.act.login;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONObject;

import se.brisatra.quizkampen.act.base.QkBackgroundActivity;
import se.brisatra.quizkampen.act.game.TutorialGameTable0;
import se.brisatra.quizkampen.act.gametable.GameTableActivity;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.callback.QkErrorDialogAgnosticErrorTriggersDialogCallback;
import se.brisatra.quizkampen.connection.client.QkApiWrapper;
import se.brisatra.quizkampen.connection.common.QkGaeJsonHelper;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.helpers.DpHelper;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.helpers.ProductHelper;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.helpers.QkStringHelper;
import se.brisatra.quizkampen.helpers.ViewHelper;
import se.brisatra.quizkampen.helpers.facebook.AbstractFacebookLoggerDelegate;
import se.brisatra.quizkampen.helpers.facebook.FacebookLoggerDelegateProvider;
import se.brisatra.quizkampen.views.CustomFontTextView;
import se.brisatra.quizkampen.views.FeoAutoFitTextView2;
import se.brisatra.quizkampen.views.tutorial.TutorialTarget;

public class NewGameTableUserActivity extends QkBackgroundActivity
{
	/**
	 * Handed to the tutorial overlay, so its OK button submits the typed username just like the
	 * Done key does.
	 */
	private View.OnClickListener onOkClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			submitUsername();
		}
	};

	private EditText usernameEditText;

	private DatabaseHandler dbHandler;
	@SuppressWarnings("unused")
	private QkSettingsHelper qkSettingsHelper;

	private AbstractFacebookLoggerDelegate logger;

	private TutorialGameTable0 tutorialGameTable0;

	/**
	 * Lays out a label and a plus icon inside a FrameLayout, with all sizes taken from width. For
	 * width 720: margin 30 px, label 480 px wide, plus square about 150 px and plus icon 68 px
	 * wide (0.175 * 720 / 1.85 is about 68.1).
	 */
	public static FrameLayout createPlayButton(@NonNull Context context, int width)
	{
		FrameLayout btn = new FrameLayout(context);
		// Tags the returned layout with TAG_PLAY_BUTTON set to 1.
		btn.setTag(R.id.TAG_PLAY_BUTTON, 1);
		String string = QkStringHelper.filterString(context.getString(R.string.game_start_new_game_button));
		int margin = (int) (0.041666668f * width);

		FeoAutoFitTextView2 textView = new FeoAutoFitTextView2(context);
		textView.setTypeface(FeoGraphicsHelper.getBoldFont(context));
		textView.setText(string);
		textView.setSingleLine(true);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, FeoGraphicsHelper.getStyledAttributePixelSize(context, R.attr.font_size_huge));
		FeoGraphicsHelper.addGreenStyle(textView);

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) (0.6666667f * width), FrameLayout.LayoutParams.WRAP_CONTENT);
		textView.setGravity(Gravity.START);
		// Gravity START already follows layout direction; on right-to-left locales with API 17 or
		// later, the text alignment is also set to view start.
		if (FeoGraphicsHelper.isRTL(context))
			if (Build.VERSION.SDK_INT >= 17) textView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
		params.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
		ViewHelper.setMarginCompat(context, params, margin, 0, margin, 0);
		btn.addView(textView, params);

		FrameLayout scalingFrameLayout = new FrameLayout(context);
		int width2 = (int) (0.20833333f * width);
		int plusWidth = (int) (0.175f * width / 1.85f);
		// Icon height is the icon width scaled by the inverse of the helper's aspect ratio for the
		// plus drawable, so the image keeps its proportions.
		int plusHeight = (int) ((1.0f / FeoGraphicsHelper.getAspectRatio(context, R.drawable.gametable_start_game_plus)) * plusWidth);

		ImageView imageView = new ImageView(context);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// In right-to-left locales a mirrored copy of the plus drawable is used, so the icon
		// matches the mirrored layout.
		imageView.setImageDrawable((FeoGraphicsHelper.isRTL(context)) ? FeoGraphicsHelper.flipDrawable(context, R.drawable.gametable_start_game_plus) : ContextCompat.getDrawable(context, R.drawable.gametable_start_game_plus));
		FrameLayout.LayoutParams plusPictureParams = new FrameLayout.LayoutParams(plusWidth, plusHeight);
		plusPictureParams.gravity = Gravity.CENTER;
		scalingFrameLayout.addView(imageView, plusPictureParams);

		FrameLayout.LayoutParams plusSquareParams = new FrameLayout.LayoutParams(width2, FrameLayout.LayoutParams.MATCH_PARENT);
		// Gravity END puts the plus square on the side opposite the label, which sits at START.
		plusSquareParams.gravity = Gravity.END;
		btn.addView(scalingFrameLayout, plusSquareParams);
		return btn;
	}

	/**
	 * Passes the new local user id to the game table and returns result 1 before closing this
	 * screen.
	 */
	private void createdUser(long userID)
	{
		Intent activityGameTable = new Intent(this, GameTableActivity.class);
		activityGameTable.putExtra(DatabaseHandler.KEY_USER_ID, userID);
		startActivity(activityGameTable);

		setResult(1);
		finish();
	}

	private void initGUI()
	{
		ScrollView sv = new ScrollView(this);

		LinearLayout zeroLayout = new LinearLayout(this);
		zeroLayout.setOrientation(LinearLayout.VERTICAL);

		int sideMargin = (int) (getResources().getDimension(R.dimen.qk_side_margin));
		zeroLayout.setPadding(sideMargin, 0, sideMargin, 0);

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View accountLayout = inflater.inflate(R.layout.logged_in_avatar_fragment, null, false);
		TextView usernameTextView = (TextView) accountLayout.findViewById(R.id.usernameText);
		// The shared account layout shows a read-only name by default; here the label is hidden
		// and the edit field shown, so the user can type a name.
		usernameEditText = (EditText) accountLayout.findViewById(R.id.usernameEditText);
		usernameTextView.setVisibility(View.GONE);
		usernameEditText.setVisibility(View.VISIBLE);
		usernameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				boolean result = false;

				// Masking with IME_MASK_ACTION drops option flags, so only the action itself is
				// compared; only Done submits and consumes the event.
				switch (actionId & EditorInfo.IME_MASK_ACTION)
				{
					case EditorInfo.IME_ACTION_DONE:
						submitUsername();
						result = true;
						break;
				}
				return result;
			}
		});

		View brisatraBanner = inflater.inflate(R.layout.brisatra_banner, null, false);

		zeroLayout.addView(accountLayout);

		// Matches the width left inside zeroLayout's side padding, so the play button fills the
		// padded column exactly.
		int width = screenWidth - sideMargin * 2;
		int height = FeoGraphicsHelper.getStyledAttributePixelSize(this, R.attr.list_item_height);

		FrameLayout newGameAcceptButton = createPlayButton(this, width);
		newGameAcceptButton.setBackgroundResource(R.drawable.gametable_start_game_alone_selector);
		newGameAcceptButton.setClickable(true);

		LinearLayout.LayoutParams newAcceptGameParams = new LinearLayout.LayoutParams(width, height);
		zeroLayout.addView(newGameAcceptButton, newAcceptGameParams);
		zeroLayout.addView(brisatraBanner);

		CustomFontTextView versionTextView = (CustomFontTextView) brisatraBanner.findViewById(R.id.version);
		com.nineoldandroids.view.ViewHelper.setAlpha(versionTextView, 0.5f);

		String packageName = getPackageName();
		try
		{
			// Appends the installed versionName to the banner's existing version text, or " ?" if
			// the package lookup fails.
			versionTextView.setText(versionTextView.getText() + " " + getPackageManager().getPackageInfo(packageName, 0).versionName);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			versionTextView.setText(versionTextView.getText() + " ?");
		}

		sv.addView(zeroLayout);
		setContentView(sv);
	}

	private void submitUsername()
	{
		// Leading and trailing spaces are trimmed before sending; the server response decides
		// whether the name is accepted.
		String username = usernameEditText.getText().toString().trim();

		// The two remaining createUser arguments are null, so the account is created from the
		// username only.
		QkApiWrapper.getInstance(this).createUser(this, username, null, null).enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(this)
		{
			@Override
			protected void onApiSuccess(JSONObject response)
			{
				// Without a true logged_in nothing happens, so the user stays on this screen and
				// can edit the name.
				if (response.has("logged_in") && response.optBoolean("logged_in"))
				{
					long userID = QkGaeJsonHelper.saveUserRequest(NewGameTableUserActivity.this, response, dbHandler);
					// Stores the guest flag after the user is saved and before the game table is
					// opened.
					QkSettingsHelper.setIsGuestUser(NewGameTableUserActivity.this, true);
					createdUser(userID);
				}
			}
		});
	}

	@Override
	public void initActionBar()
	{
		ImageView statsImageView = new ImageView(this);
		statsImageView.setImageResource(R.drawable.gametable_stats_selector);
		statsImageView.setContentDescription(getResources().getString(R.string.stats_stats));
		final ImageView settingsImageView = new ImageView(this);
		settingsImageView.setImageResource(R.drawable.gametable_settings_selector);
		settingsImageView.setContentDescription(getResources().getString(R.string.settings_desc));
		ImageView refreshTextView;

		final View.OnClickListener onClickListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{

			}
		};
		settingsImageView.setOnClickListener(onClickListener);

		View.OnClickListener onStatsClickListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{

			}
		};
		statsImageView.setOnClickListener(onStatsClickListener);

		// The icons go to generateActionBar in list order, with stats added before settings.
		ArrayList<ImageView> imageViewList = new ArrayList<ImageView>();
		if (ProductHelper.getProduct(this) != ProductHelper.getProduct(this))
		{
			refreshTextView = new ImageView(this);
			refreshTextView.setImageResource(R.drawable.actionbar_refresh_selector);
			refreshTextView.setContentDescription(getResources().getString(R.string.refresh_desc));
			View.OnClickListener refreshOnClickListener = new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{

				}
			};
			refreshTextView.setOnClickListener(refreshOnClickListener);

			imageViewList.add(refreshTextView);
		}
		imageViewList.add(statsImageView);
		imageViewList.add(settingsImageView);

		generateActionBar(imageViewList);
	}

	public void initTutorial()
	{
		final int cornerRadius = DpHelper.dipsToIntPixels(10f, this);
		final boolean alt = false;

		tutorialGameTable0 = new TutorialGameTable0(this, alt, null, onOkClickListener);

		final View targetView1 = usernameEditText;
		final TutorialTarget.TargetViewType type1 = TutorialTarget.TargetViewType.ROUNDED_RECT;

		// Eight values give each of the four corners an x and y radius of 10 dp, matching the
		// rounded rectangle drawn around the username field.
		final int[] radii2 = { cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius };
		tutorialGameTable0.addTargetView(new TutorialTarget(targetView1, type1, radii2));

		// Called only after the target has been added, so the overlay is inserted and shown with
		// the username field already registered.
		tutorialGameTable0.insert();
		tutorialGameTable0.show();
		tutorialGameTable0.step();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		logger = FacebookLoggerDelegateProvider.newLogger(this);

		dbHandler = new DatabaseHandler(this);
		// Reads the settings object from the newly opened database into qkSettingsHelper.
		qkSettingsHelper = dbHandler.getSettings();

		initGUI();
		initTutorial();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Closes the database handle that onCreate opened.
		dbHandler.close();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}
}
