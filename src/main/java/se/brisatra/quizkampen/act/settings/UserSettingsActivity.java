/*
 * Lets a stored user edit their name, email, password or tagline, and opens sound, notification,
 * block-list and font-size settings from a list. onCreate loads the user by id from the local
 * database, inflates the edit form as the list header and fills a BasicListAdapter with setting
 * rows. Each watched text change re-runs isSomeThingChanged to enable or disable the save button.
 * onClick checks that the two passwords match, sends the values through QkApiWrapper, stores the
 * response and reloads mUser. The sound row swaps between two prebuilt items at a fixed index, and
 * a font-size choice restarts the activity.
 */
package se.brisatra.quizkampen.act.settings;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.PaintDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

import se.brisatra.quizkampen.act.base.QkBackgroundActivity;
import se.brisatra.quizkampen.adapters.BasicListAdapter;
import se.brisatra.quizkampen.adapters.BasicListData;
import se.brisatra.quizkampen.adapters.QkPaddingView;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.callback.QkErrorDialogAgnosticErrorTriggersDialogCallback;
import se.brisatra.quizkampen.connection.client.QkApiWrapper;
import se.brisatra.quizkampen.connection.common.QkGaeJsonHelper;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.dialogs.custom.CustomDialog;
import se.brisatra.quizkampen.helpers.ProductHelper;
import se.brisatra.quizkampen.helpers.QkHelper;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.models.User;
import se.brisatra.quizkampen.sound.SoundHandler;
import se.brisatra.quizkampen.views.FeoAutoFitTextView2;

/**
 * Serves as the save button's click listener and as the TextWatcher for the username, email,
 * password and tagline fields, so any edit in them re-checks whether saving is allowed.
 */
public class UserSettingsActivity extends QkBackgroundActivity implements View.OnClickListener, TextWatcher {
	
	// Intent data
	public static final String KEY_EMAIL_ACTION = "EMAIL_ACTION";
	
	// members
	private EditText usernameEditText;
	private EditText passwordEditText;
	private EditText passwordAgainEditText;
	private EditText emailEditText;
	private View mSaveUserSettingsButton;
	private DatabaseHandler dbHandler;
	/**
	 * Holds the values the form is compared against; it is reloaded from the database after a
	 * successful save, so later comparisons use the saved values.
	 */
	private User mUser;
	
	BasicListAdapter adapter;
	
	/**
	 * Makes the name-change info dialog appear at most once per activity instance; it is set to
	 * true in showUsernamePopup.
	 */
	private boolean isUsernamePopupShown;
	
    // active settings
	ArrayList<BasicListData> settingsList = new ArrayList<BasicListData>();
	
	private BasicListData soundOnItem;
	private BasicListData soundOffItem;
	/**
	 * Position of the sound row in settingsList; setSoundGraphics replaces the item at this
	 * position rather than adding one.
	 */
	private int settingsSoundIndex = 0;
	
	/*******************************************
	 * Overriden Activity lifecycle methods
	 */

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.qk_list);
		
		// database handler
		dbHandler = new DatabaseHandler(this);
		
		// user
		long userId = getIntent().getExtras().getLong(DatabaseHandler.KEY_USER_ID);
		// The intent must carry extras holding DatabaseHandler.KEY_USER_ID, and the stored user
		// with that id is loaded here.
		mUser = dbHandler.getUser(userId);
		
		LayoutInflater inflater = (LayoutInflater) this.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		
		// Inflated with no parent because it is added below as the ListView header, so the form
		// scrolls together with the settings rows.
		LinearLayout view = (LinearLayout) inflater.inflate(R.layout.user_settings, null, false);
		hideKeyboardOnClick(view);
		
		mSaveUserSettingsButton = view.findViewById(R.id.saveSettings);
		mSaveUserSettingsButton.setOnClickListener(this);
		// Starts disabled because the fields are about to be filled with the stored values; only
		// afterTextChanged can enable it.
		mSaveUserSettingsButton.setEnabled(false);
		((FeoAutoFitTextView2)mSaveUserSettingsButton).setMaxSize(46);
		
		usernameEditText = (EditText) view.findViewById(R.id.usernameEditText);
		usernameEditText.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (!isUsernamePopupShown) {
						showUsernamePopup();
					}
				}
				// Returning false leaves the touch to the EditText, so it still takes focus and
				// places the cursor after the dialog check.
				return false;
			}
		});
		
		isUsernamePopupShown = false;
		
		passwordEditText = (EditText) view.findViewById(R.id.passwordEditText);
		// The confirmation field gets no watcher, so typing only in it never enables the save
		// button.
		passwordEditText.addTextChangedListener(this);
		
		TextView taglineTextView = (TextView) view.findViewById(R.id.taglineEditText);
		// The layout may lack a tagline field; isSomeThingChanged and onClick use the same null
		// check and fall back to an empty tagline.
		if (taglineTextView != null) {
			taglineTextView.setText(mUser.getTagLine());
			taglineTextView.addTextChangedListener(this);
		}
		
		passwordAgainEditText = (EditText) view.findViewById(R.id.passswordAgainEditText);
		
		// When getProduct returns 2, both password fields and their labels are hidden and the
		// tagline pair is shown; for any other value it is the reverse.
		boolean isPremium = ProductHelper.getProduct(this) == 2; 
		
		view.findViewById(R.id.newPasswordText).setVisibility(isPremium? View.GONE : View.VISIBLE);
		view.findViewById(R.id.newPasswordAgainText).setVisibility(isPremium? View.GONE : View.VISIBLE);
		passwordEditText.setVisibility(isPremium? View.GONE : View.VISIBLE);
		passwordAgainEditText.setVisibility(isPremium? View.GONE : View.VISIBLE);
		view.findViewById(R.id.taglineText).setVisibility(isPremium? View.VISIBLE : View.GONE);
		view.findViewById(R.id.taglineEditText).setVisibility(isPremium? View.VISIBLE : View.GONE);
		
		emailEditText = (EditText) view.findViewById(R.id.emailEditText);
		
		// email can't be changed in this product
		if (ProductHelper.getProduct(this) == ProductHelper.PRODUCT_QUIZKAMPEN_ENTERPRISE) {
			emailEditText.setEnabled(false);
			emailEditText.setBackgroundResource(R.drawable.edittext_rounded_corners_disabled);
		}
		
		// The stored values are set before the watchers are added on the next lines, so filling
		// the form does not fire afterTextChanged.
		usernameEditText.setText(mUser.getName());
		emailEditText.setText(mUser.getEmail());
		usernameEditText.addTextChangedListener(this);
		emailEditText.addTextChangedListener(this);
		
		// if opened from invalid-email message, open software keyboard
		if (getIntent().getExtras().getBoolean(KEY_EMAIL_ACTION)) {
			// Focus goes to the email field first, so the delayed showSoftInput call opens the
			// keyboard for that field 500 ms later.
			emailEditText.requestFocus();
			
			// Show software keyboard
			emailEditText.postDelayed(
				new Runnable() { 
					public void run() { 
						InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						if(mgr != null)
							mgr.showSoftInput(emailEditText, 0);
				    }
				}, 500);
		}
		
		// settings
		settingsList = new ArrayList<BasicListData>();
		
		// Both sound items run the same action: it flips the stored setting, then setSoundGraphics
		// swaps in the matching item and plays a click only when sound is now on.
		soundOnItem = new BasicListData(R.drawable.settings_sound_on, R.string.menu_sound_fx, new BasicListData.Action() {
			@Override
			public void go() {
				QkSettingsHelper.toggleSound(UserSettingsActivity.this);
				setSoundGraphics(false);
			}
		}, this);
		
		// sound
		soundOffItem = new BasicListData(R.drawable.settings_sound_off, R.string.menu_sound_fx, new BasicListData.Action() {
			@Override
			public void go() {
				QkSettingsHelper.toggleSound(UserSettingsActivity.this);
				setSoundGraphics(false);
			}
		}, this);
		// Captured before the add, so the index is 0 and the sound row is the first settings row.
		settingsSoundIndex = settingsList.size(); // label index
		settingsList.add(soundOnItem);
		
		
		// notification
		settingsList.add(new BasicListData(R.drawable.settings_notification_menu, R.string.menu_notifications, new BasicListData.Action() {
			@Override
			public void go() {
				SoundHandler.getInstance(UserSettingsActivity.this).playSound(UserSettingsActivity.this, SoundHandler.SOUND_CELL_CLICK);
				Intent intent = new Intent(UserSettingsActivity.this, NotificationSettingsActivity.class);
				intent.putExtra(DatabaseHandler.KEY_USER_ID, mUser.getId());
				startActivity(intent);
			}
		}, this));
		
		// block users
		settingsList.add(new BasicListData(R.drawable.block_player_avatar, R.string.search_block_list, new BasicListData.Action() {
			@Override
			public void go() {
				SoundHandler.getInstance(UserSettingsActivity.this).playSound(UserSettingsActivity.this, SoundHandler.SOUND_CELL_CLICK);
				Intent intent = new Intent(UserSettingsActivity.this, BlockPlayerActivity.class);
				intent.putExtra(DatabaseHandler.KEY_USER_ID, mUser.getId());
				startActivity(intent);
			}
		}, this));
		
		// text size
		settingsList.add(new BasicListData(R.drawable.settings_textsize_menu, R.string.menu_font_size, new BasicListData.Action() {
			@Override 
			public void go() {
				openFontSizePreferences();
			}
		}, this));
		
		ListView list = (ListView) this.findViewById(R.id.basicList);
		list.addHeaderView(view);
		list.addFooterView(new QkPaddingView(this, 0, (int) getResources().getDimension(R.dimen.qk_top_margin), 0, 0));
		adapter = new BasicListAdapter(this, settingsList);
		list.setAdapter(adapter);
		// Silent so that opening the screen plays no click; it also swaps soundOnItem for
		// soundOffItem when sound is disabled.
		setSoundGraphics(true);
	}
	
	/*******************************************
	 * Overriden Text watcher methods
	 */
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		
		// re-check for possible disabling or enabling of button
		mSaveUserSettingsButton.setEnabled(isSomeThingChanged());
		
	}
	
	/**
	 * Reports a change when the password is non-empty or the email, name or tagline differs from
	 * mUser. Example: stored email null, email field empty, name unchanged, password empty gives
	 * false, because the null email becomes "" and equals "".
	 */
	private boolean isSomeThingChanged() {
		
		String username = usernameEditText.getText().toString();
		String email = emailEditText.getText().toString();
		String password = passwordEditText.getText().toString();
		String userEmail = mUser.getEmail();
		
		String tagline = "";
		// Looked up on the activity window because the form lives in the list header rather than
		// in the content view.
		TextView taglineTextView = (TextView) findViewById(R.id.taglineEditText);
		if (taglineTextView != null)
			tagline = taglineTextView.getText().toString();
		
		if (userEmail == null)
			userEmail = "";
		
		return !password.equals("") ||
			   !userEmail.equals(email) ||
			   !mUser.getName().equals(username) ||
			   !mUser.getTagLine().contentEquals(tagline);
	}

	/*******************************************
	 * Save user settings
	 */
	
	@Override
	public void onClick(View v) {
		
		String username = usernameEditText.getText().toString();
		// Lowercased with Locale.ENGLISH so the device locale's casing rules cannot change the
		// address; the stored email is lowercased the same way before comparing.
		String email = emailEditText.getText().toString().toLowerCase(Locale.ENGLISH);
		String password = passwordEditText.getText().toString();
		String passwordAgain = passwordAgainEditText.getText().toString();
		
		String tagline = "";
		
		TextView taglineTextView = (TextView) findViewById(R.id.taglineEditText);
		if (taglineTextView != null)
			tagline = taglineTextView.getText().toString();
		
		String userEmail = mUser.getEmail();
		if (userEmail == null)
			userEmail = "";

		// Any difference, including text in only one of the two fields, shows the mismatch dialog
		// and sends no request.
		if (!password.equals(passwordAgain))
			QkHelper.showCustomOkDialog(this, 
				getResources().getString(R.string.error_oops_title),
				getResources().getString(R.string.settings_pwd_mismatch));
		
		else if (!password.equals("") ||
				 !userEmail.toLowerCase(Locale.ENGLISH).equals(email) ||
				 !mUser.getName().equals(username) ||
				 !mUser.getTagLine().contentEquals(tagline)) {
			
			// All current values are sent, not only the changed ones; an empty password is sent as
			// "".
			QkApiWrapper.getInstance(this).updateUserSettings(this, username, email, null, password, null, tagline).enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(this) {
		        
		        @Override
				protected void onApiSuccess(JSONObject response) {
					// The response is written to the database first, so the reload on the next
					// line picks up the server's values.
					QkGaeJsonHelper.saveUserRequest(UserSettingsActivity.this, response, dbHandler);
					mUser = dbHandler.getUser(mUser.getId());
					
					String title = getResources().getString(R.string.settings_update_succeeded);
					String message = getResources().getString(R.string.settings_new_values_saved);
					// Disabled because the form now matches the reloaded user; a new edit
					// re-enables it through afterTextChanged.
					mSaveUserSettingsButton.setEnabled(false);
					QkHelper.showCustomOkDialog(UserSettingsActivity.this, title, message);
		        }
		    });
		}
	}
	
	/*******************************************
	 * Show info about changing the username
	 */

	private void showUsernamePopup() {
		// Purely informational: the single OK button passes no action.
		new CustomDialog.Builder(UserSettingsActivity.this)
		.withTitle(R.string.general_info)
		.withText(R.string.settings_fyi_name_change)
		.addButton(CustomDialog.Builder.ACTION_POSITIVE, getText (R.string.general_ok), null, true, false)
		.build()
		.show();
		
		isUsernamePopupShown = true; 
	}
	
	public void openFontSizePreferences() {
		// Create view
		FrameLayout innerView = new FrameLayout(UserSettingsActivity.this);
		// Horizontal padding is 6.5% of screenWidth and the top padding is half of it, e.g. a
		// width of 1080 gives (int) 70.2 = 70 and (int) 35.0 = 35.
		final int padding = (int) (screenWidth * 0.065f);
		innerView.setPadding(padding, (int) (padding/2f), 0, 0);

		RadioGroup radioGroup = new RadioGroup(UserSettingsActivity.this);
		innerView.addView(radioGroup);
		
		String[] fontSizes = {getString(R.string.menu_font_size_small),
							  getString(R.string.menu_font_size_normal),
							  getString(R.string.menu_font_size_large)};
		
		int i = 0;
		int savedFontSizeIndex = QkSettingsHelper.getFontSize(this);
		
		for (String text : fontSizes) {
			RadioButton radioButton = new RadioButton(UserSettingsActivity.this);
			radioButton.setText(text);
			radioGroup.addView(radioButton);
			// Each button's id equals its index (0 small, 1 normal, 2 large), so checkedId can be
			// passed straight to setFontSize as the font-size index.
			radioButton.setId(i);
			// The saved size is checked before the change listener is attached, so this initial
			// check does not apply or restart anything.
			if (savedFontSizeIndex == i) {
				radioButton.setChecked(true);
			}
			i++;
		}
		
		PaintDrawable paintDrawable = new PaintDrawable(ContextCompat.getColor(this, R.color.custom_popup_default_background));
		// View.setBackground exists only from API 16; older versions need setBackgroundDrawable.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			innerView.setBackground(paintDrawable);
		} else {
			innerView.setBackgroundDrawable(paintDrawable);
		}
				
		// Create popup
		final CustomDialog dialog = new CustomDialog.Builder(UserSettingsActivity.this).
			withTitle(R.string.menu_font_size)
			.withBody(innerView)
			.addButton(CustomDialog.Builder.ACTION_NEGATIVE, this.getText (R.string.general_cancel), null, true, false)
			.build();
		
		// Apply the font size when a radio button is checked
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, final int checkedId) {
				// The size is saved and the activity restarted first; the dismiss is posted to the
				// main looper so it runs after this checked-change callback returns.
				UserSettingsActivity.this.setFontSize(checkedId);
				new Handler(Looper.getMainLooper()).post(new Runnable() {
				     @Override
				     public void run() {
				         dialog.dismiss(false);
				     }
				});
			}
		});
		
		// Show popup
		dialog.show();
	}
	
	/**
	 * Stores the chosen index, then calls restartActivity so the new size takes effect.
	 */
	public void setFontSize(int fontSizeIndex) {
		QkSettingsHelper.setFontSize(this, fontSizeIndex);
		restartActivity();
	}
	
	/*******************************************
	 * Callback after sounds is changed, or initializing. 
	 */
	private void setSoundGraphics(boolean silent) {

		// using temporary label to see if graphics have been changed
		BasicListData oldLabel = settingsList.get(settingsSoundIndex);
		
		// The item at the sound index is set from the stored setting, whatever it was before, so
		// the row always matches QkSettingsHelper.isUsingSound.
		if (QkSettingsHelper.isUsingSound(this)) {
			settingsList.set(settingsSoundIndex, soundOnItem);
			if (!silent)
				SoundHandler.getInstance(this).playSound(this, SoundHandler.SOUND_CELL_CLICK);
		} else {
			settingsList.set(settingsSoundIndex, soundOffItem);
		}

		// check if sound button graphics was changed
		if (oldLabel.image != settingsList.get(settingsSoundIndex).image) {
			// Redraws only when the image changed. Example: on opening with sound on, soundOnItem
			// replaces itself, the images are equal, and no redraw happens.
			adapter.notifyDataSetChanged();
		}
	}
	
}
