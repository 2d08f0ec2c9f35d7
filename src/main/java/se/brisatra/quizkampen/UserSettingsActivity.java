/*
 * Account settings form for changing username, email and password, plus rows for notifications,
 * sound effects and blocking players. onCreate fills the username and email from the stored user
 * and keeps Save disabled. afterTextChanged turns Save on only when something differs from the
 * stored values. onClick first checks that the two password fields match, then sends any change to
 * AccountService.updateUserSettings with a SaveSettingsCallback.
 */
package se.brisatra.quizkampen;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import se.brisatra.quizkampen.c.AccountService;
import se.brisatra.quizkampen.d.DatabaseHelper;
import se.brisatra.quizkampen.de.premium.R;
import se.brisatra.quizkampen.f.PreferenceHelper;
import se.brisatra.quizkampen.f.User;
import se.brisatra.quizkampen.g.SoundManager;
import se.brisatra.quizkampen.views.GenericButton;

public class UserSettingsActivity extends BaseActivity implements TextWatcher, View.OnClickListener{
	private EditText usernameEditText, emailEditText;
	private EditText passwordEditText, passwordAgainEditText;
	private GenericButton saveButton;

	User user;
	private DatabaseHelper databaseHelper;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_settings);

		databaseHelper = new DatabaseHelper(this);

		Bundle extras = getIntent().getExtras();

		long userId = extras.getLong(DatabaseHelper.EXTRA_USER_ID);
		user = databaseHelper.getUser(userId);

		saveButton = (GenericButton)this.findViewById(R.id.saveSettings);
		saveButton.setOnClickListener(this);
		// Stays disabled until afterTextChanged sees a change.
		saveButton.setEnabled(false);

		usernameEditText = (EditText)this.findViewById(R.id.usernameEditText);
		usernameEditText.addTextChangedListener(this);
		passwordEditText = (EditText)this.findViewById(R.id.passwordEditText);
		passwordEditText.addTextChangedListener(this);
		// This field gets no watcher, so typing only here does not change the Save button.
		passwordAgainEditText = (EditText)this.findViewById(R.id.passswordAgainEditText);
		emailEditText = (EditText)this.findViewById(R.id.emailEditText);
		emailEditText.addTextChangedListener(this);

		// Setting the stored values fires afterTextChanged. Once both are set, the last check
		// finds nothing changed and Save stays disabled.
		usernameEditText.setText(user.getUsername());
		emailEditText.setText(user.getEmail());

		RelativeLayout notificationLayout = (RelativeLayout)this.findViewById(R.id.notifications);
		notificationLayout.setOnClickListener(new NotificationsListener(this));

		RelativeLayout soundEffectsLayout = (RelativeLayout)this.findViewById(R.id.soundEffects);
		soundEffectsLayout.setOnClickListener(new SoundEffectsListener(this));

		RelativeLayout blockPlayer = (RelativeLayout)this.findViewById(R.id.block_player);
		blockPlayer.setOnClickListener(new BlockPlayerListener(this));
		// When the block row is hidden, the notifications row gets a different background
		// resource.
		if (AccountService.shouldHideBlockPlayer(this)) {
			blockPlayer.setVisibility(RelativeLayout.GONE);
			notificationLayout.setBackgroundResource(R.drawable.cell_3_4_round_selector);
		}

		// false so no sound plays when the screen first opens.
		updateSoundIcons(false);
	}

	/**
	 * Shows one of two icons according to PreferenceHelper.isSoundOn and plays sound 2 only when
	 * sound is on and playSound is true.
	 */
	private void updateSoundIcons(boolean playSound) {

		ImageView soundOnImage = (ImageView)this.findViewById(R.id.soundOn);
		ImageView soundOffImage = (ImageView)this.findViewById(R.id.soundOff);

		boolean soundOn = PreferenceHelper.isSoundOn(this);


		if (soundOn) {
			soundOffImage.setVisibility(ImageView.GONE);
			soundOnImage.setVisibility(ImageView.VISIBLE);

			if(playSound){
				SoundManager.getInstance(this).playSound(this, 2);
			}    		
		}
		else {
			soundOffImage.setVisibility(ImageView.VISIBLE);
			soundOnImage.setVisibility(ImageView.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		String username = usernameEditText.getText().toString();
		String email = emailEditText.getText().toString();
		String pwd = passwordEditText.getText().toString();
		String pwdAgain = passwordAgainEditText.getText().toString();
		String oldEmail = user.getEmail();
		// A missing stored email counts as empty, so an empty field is not seen as a change.
		if(oldEmail == null){
			oldEmail = "";
		}

		boolean emailChanges = !oldEmail.equals(email);

		// The mismatch check comes first, so with mismatched passwords only an alert is shown and
		// nothing is sent. For example, "abc" typed only in the repeat field triggers it.
		if (!pwd.equals(pwdAgain)) {
			String error = getResources().getString(R.string.settings_pwd_mismatch);

			DialogHelper.showAlert(getResources().getString(R.string.password_dont_match_title), error, this);
		}
		else if (!pwd.equals("") || emailChanges || !this.user.getUsername().equals(username)) {
			AccountService.getInstance(this).updateUserSettings(this, databaseHelper, new SaveSettingsCallback(this), user, username, email, pwd, null, null);
		}
	}


	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}


	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}


	@Override
	public void afterTextChanged(Editable s) {
		String username = usernameEditText.getText().toString();
		String email = emailEditText.getText().toString();
		String pwd = passwordEditText.getText().toString();
		String pwdAgain = passwordAgainEditText.getText().toString();
		String oldEmail = this.user.getEmail();
		if(oldEmail == null){
			oldEmail = "";
		}

		boolean emailChanges = !oldEmail.equals(email);

		// Uses the same change test as onClick but without the password match check, so Save can
		// be enabled while the passwords differ.
		if (!pwd.equals("") || emailChanges || !this.user.getUsername().equals(username)) {
			this.saveButton.setEnabled(true);
		}
		else{
			this.saveButton.setEnabled(false);
		}

	}

	
}
