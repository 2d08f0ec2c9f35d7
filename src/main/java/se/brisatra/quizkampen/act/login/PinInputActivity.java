/*
 * Collects a six-digit PIN in six one-character fields fed by an in-app number keyboard, then
 * sends it to the login call together with the e-mail address from the launching intent. Each
 * field's text watcher moves focus to the next field and rechecks whether the accept view is
 * enabled. A field is cleared whenever it gains focus, so typing and deleting both work by moving
 * focus. Key presses arrive through the OnActionKeyListener callbacks and write into whichever
 * digit field has focus, while one shared context-menu listener copies, cuts or pastes the whole
 * PIN at once. After a successful login it sends a local finish broadcast and opens either a
 * welcome screen or the game table.
 */
package se.brisatra.quizkampen.act.login;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.json.JSONObject;

import se.brisatra.quizkampen.act.base.QkBackgroundActivity;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.callback.QkErrorDialogAgnosticErrorTriggersDialogCallback;
import se.brisatra.quizkampen.connection.client.QkApiWrapper;
import se.brisatra.quizkampen.connection.common.QkGaeJsonHelper;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.helpers.ProductHelper;
import se.brisatra.quizkampen.helpers.QkEnterpriseConfigurationHelper;
import se.brisatra.quizkampen.views.CustomFontDarkEditText;
import se.brisatra.quizkampen.views.CustomFontDarkEditTextContextMenuListened;
import se.brisatra.quizkampen.views.FeoAutoFitTextView2;

public class PinInputActivity extends QkBackgroundActivity implements PinInputKeyboard.OnActionKeyListener {

	/**
	 * Number of digit fields. The accept view is enabled only when the joined text of all fields
	 * has exactly this length, and pasted text must match it too.
	 */
	private static final int PIN_LENGTH = 6;

	/**
	 * Intent extra key for the e-mail address sent with the PIN. It is prefixed with this class's
	 * canonical name.
	 */
	static final String KEY_EMAIL_ADDRESS = PinInputActivity.class.getCanonicalName() + ".KEY_EMAIL_ADDRESS";

	/**
	 * One field per PIN position, from left to right. Each keyboard press replaces the focused
	 * field's whole text with a single character.
	 */
	private CustomFontDarkEditTextContextMenuListened mDigit0;
	private CustomFontDarkEditTextContextMenuListened mDigit1;
	private CustomFontDarkEditTextContextMenuListened mDigit2;
	private CustomFontDarkEditTextContextMenuListened mDigit3;
	private CustomFontDarkEditTextContextMenuListened mDigit4;
	private CustomFontDarkEditTextContextMenuListened mDigit5;

	private View mAcceptView;

	private PinInputKeyboard mCustomKeyboard;

	private String mEmail;

	/**
	 * Sets the view's height equal to its width once, after a layout pass has given it a width.
	 * The listener removes itself, and isExecuted blocks any further callback that arrives before
	 * the removal takes effect. For example, a field laid out 120 px wide is given a height of
	 * 120.
	 */
	private void addObserverForSquareShape(@NonNull final View view) {
		final ViewTreeObserver observer = view.getViewTreeObserver();
		observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			private boolean isExecuted = false;

			@Override
			public void onGlobalLayout() {
				if (!isExecuted) {
					if (observer.isAlive()) {
						// removeOnGlobalLayoutListener exists from API 16 on; older releases only
						// have the deprecated name, which does the same thing.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
							observer.removeOnGlobalLayoutListener(this);
						} else {
							// noinspection deprecation
							observer.removeGlobalOnLayoutListener(this);
						}
					}

					isExecuted = true;

					ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
					// The width is only known after layout, which is why this runs in a layout
					// callback and not directly in onCreate.
					layoutParams.height = view.getWidth();
					view.setLayoutParams(layoutParams);
				}
			}
		});
	}

	private void initAcceptView() {
		mAcceptView = findViewById(R.id.enterprise_login_second_step);

		ViewGroup.LayoutParams params = mAcceptView.getLayoutParams();
		// The accept view takes a quarter of the screen width; for example, a 1080 px screen gives
		// 270 px. screenWidth comes from the base activity.
		params.width = (int) (screenWidth * 0.25);

		mAcceptView.setLayoutParams(params);
	}

	private void initOnClickListeners() {
		mAcceptView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// mEmail is read at click time; onCreate sets it before this listener is attached.
				final String email = mEmail;
				final String pincode = retrieveComposedPin();

				final Context context = PinInputActivity.this;
				// Only the success response is overridden here; everything else is left to the
				// callback base class.
				QkApiWrapper.getInstance(PinInputActivity.this).login(PinInputActivity.this, email, pincode).enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(PinInputActivity.this) {
					@Override
					protected void onApiSuccess(final JSONObject response) {
						// If logged_in is missing or false, nothing happens and the user stays on
						// this screen.
						if (response.has("logged_in") && response.optBoolean("logged_in")) {
							// Stores the user from the response in the local database and returns
							// the id that is passed on to the next screen.
							final long userId = QkGaeJsonHelper.saveUserRequest(PinInputActivity.this, response, new DatabaseHandler(context));

							// Broadcasts locally, using this class's name as the action and with
							// KEY_ACTION_FINISH set, so any receiver registered for that action in
							// this process is notified.
							Intent actionFinishIntent = new Intent(PinInputActivity.class.getName());
							actionFinishIntent.putExtra(MainActivity.KEY_ACTION_FINISH, true);
							LocalBroadcastManager.getInstance(PinInputActivity.this).sendBroadcast(actionFinishIntent);

							final JSONObject userInformation = response.optJSONObject("user");
							String avatarCode = userInformation.optString("avatar_code");

							// An empty or non-numeric avatar_code first loads enterprise settings
							// and then opens the welcome screen; a numeric one goes straight to
							// the game table. For example, "" leads to the welcome screen and "12"
							// to the game table.
							if (TextUtils.isEmpty(avatarCode) || !TextUtils.isDigitsOnly(avatarCode)) {
								QkEnterpriseConfigurationHelper.getInstance(PinInputActivity.this).loadEnterpriseSettings(PinInputActivity.this, new Runnable() {
									@Override
									public void run() {
										Intent welcomeScreenIntent = new Intent(PinInputActivity.this, WelcomeScreenActivity.class);
										Bundle extra = new Bundle();
										extra.putLong("user_id", userId);
										welcomeScreenIntent.putExtras(extra);
										startActivity(welcomeScreenIntent);
										// This activity finishes only after the welcome screen has
										// been started, which happens once the settings loader
										// runs this Runnable.
										supportFinishAfterTransition();
									}
								});
							} else {
								MainActivity.GameTableLauncher.launchGameTableActivity(PinInputActivity.this, userId, false, false, true);
							}
						}
					}

				});
			}
		});
	}

	@NonNull
	private String retrieveComposedPin() {
		// Joins the fields in order. Empty fields add nothing, so the length equals the number of
		// filled fields; for example, "1", "2", "", "4", "", "" gives "124", of length 3.
		return mDigit0.getText().toString() + mDigit1.getText() + mDigit2.getText() + mDigit3.getText() + mDigit4.getText() + mDigit5.getText();
	}

	@Nullable
	private TextView retrieveCurrentlyFocusedInputField() {
		View currentFocus = getCurrentFocus();

		if (currentFocus instanceof CustomFontDarkEditText) {
			return (TextView) currentFocus;
		}

		return null;
	}

	/**
	 * The caller must pass at least six characters. Filling runs from left to right because each
	 * setText fires that field's watcher, which focuses the next field, and the focus listener
	 * clears that next field just before it is written. The final requestFocus moves focus onto
	 * the accept view.
	 */
	private void setComposedPin(@NonNull final String value) {
		mDigit0.setText(String.valueOf(value.charAt(0)));
		mDigit1.setText(String.valueOf(value.charAt(1)));
		mDigit2.setText(String.valueOf(value.charAt(2)));
		mDigit3.setText(String.valueOf(value.charAt(3)));
		mDigit4.setText(String.valueOf(value.charAt(4)));
		mDigit5.setText(String.valueOf(value.charAt(5)));

		mAcceptView.requestFocus();
	}

	/**
	 * Links the six fields: watchers push focus forward, gaining focus clears a field, and
	 * registering with the keyboard stops touches from raising the system input method.
	 */
	private void setFocusHandling() {
		// digit 0
		mDigit0.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

			@Override
			public void afterTextChanged(Editable editable) {
				// Only non-empty text moves focus on, so clearing a field, as the focus listener
				// does, leaves focus where it is and only updates the accept state.
				if (!TextUtils.isEmpty(editable.toString())) {
					mDigit1.requestFocus();
				}

				updateAcceptEnabled();
			}
		});

		// digit1
		mDigit1.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

			@Override
			public void afterTextChanged(Editable editable) {
				if (!TextUtils.isEmpty(editable.toString())) {
					mDigit2.requestFocus();
				}

				updateAcceptEnabled();
			}
		});

		// digit2
		mDigit2.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

			@Override
			public void afterTextChanged(Editable editable) {
				if (!TextUtils.isEmpty(editable.toString())) {
					mDigit3.requestFocus();
				}

				updateAcceptEnabled();
			}
		});

		// digit3
		mDigit3.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

			@Override
			public void afterTextChanged(Editable editable) {
				if (!TextUtils.isEmpty(editable.toString())) {
					mDigit4.requestFocus();
				}

				updateAcceptEnabled();
			}
		});

		// digit4
		mDigit4.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

			@Override
			public void afterTextChanged(Editable editable) {
				if (!TextUtils.isEmpty(editable.toString())) {
					mDigit5.requestFocus();
				}

				updateAcceptEnabled();
			}
		});

		// digit5
		mDigit5.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

			@Override
			public void afterTextChanged(Editable editable) {
				if (!TextUtils.isEmpty(editable.toString())) {
					// The last field passes focus to the accept view, which is not a digit field,
					// so further number presses are ignored until delete moves focus back.
					mAcceptView.requestFocus();
				}

				updateAcceptEnabled();
			}
		});

		// focus change listener
		View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(@NonNull View view, boolean b) {
				// Clearing on focus gets each newly focused field ready to be overwritten. It is
				// skipped while isShowingActionMode reports true, so opening the copy and paste
				// menu keeps the digit; the cleared field's watcher then disables the accept view.
				if (b && !((CustomFontDarkEditTextContextMenuListened) view).isShowingActionMode()) {
					((TextView) view).setText("");
				}
			}
		};

		// assign focus change
		mDigit0.setOnFocusChangeListener(focusChangeListener);
		mDigit1.setOnFocusChangeListener(focusChangeListener);
		mDigit2.setOnFocusChangeListener(focusChangeListener);
		mDigit3.setOnFocusChangeListener(focusChangeListener);
		mDigit4.setOnFocusChangeListener(focusChangeListener);
		mDigit5.setOnFocusChangeListener(focusChangeListener);

		// register custom keyboard
		mCustomKeyboard.registerInputSource(mDigit0);
		mCustomKeyboard.registerInputSource(mDigit1);
		mCustomKeyboard.registerInputSource(mDigit2);
		mCustomKeyboard.registerInputSource(mDigit3);
		mCustomKeyboard.registerInputSource(mDigit4);
		mCustomKeyboard.registerInputSource(mDigit5);
	}

	/**
	 * Reveals the code info view by growing it vertically from zero to full height over 1000 ms,
	 * pivoting on its top-left corner. The view becomes visible when the animation starts.
	 */
	private void triggerCodeInfoAnimation() {
		final View target = findViewById(R.id.code_info_view);
		ScaleAnimation hideAnimation = new ScaleAnimation(1.0f, 1.0f, 0.0f, 1.0f, 0.0f, 0.0f);
		hideAnimation.setInterpolator(new AccelerateInterpolator(1.5f));
		hideAnimation.setDuration(1000);
		hideAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				target.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationEnd(Animation animation) {}

			@Override
			public void onAnimationRepeat(Animation animation) {}
		});

		target.startAnimation(hideAnimation);
	}

	private void updateAcceptEnabled() {
		// For example, five filled fields give length 5 and disable the accept view, while all six
		// enable it.
		mAcceptView.setEnabled(retrieveComposedPin().length() == PIN_LENGTH);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pin_input);

		// Must exist before setFocusHandling, which registers the digit fields with it.
		mCustomKeyboard = new PinInputKeyboard(PinInputActivity.this, R.id.custom_keyboard);
		mCustomKeyboard.setOnActionKeyListener(this);

		// initialize
		mDigit0 = (CustomFontDarkEditTextContextMenuListened) findViewById(R.id.pin_digit_0);
		mDigit1 = (CustomFontDarkEditTextContextMenuListened) findViewById(R.id.pin_digit_1);
		mDigit2 = (CustomFontDarkEditTextContextMenuListened) findViewById(R.id.pin_digit_2);
		mDigit3 = (CustomFontDarkEditTextContextMenuListened) findViewById(R.id.pin_digit_3);
		mDigit4 = (CustomFontDarkEditTextContextMenuListened) findViewById(R.id.pin_digit_4);
		mDigit5 = (CustomFontDarkEditTextContextMenuListened) findViewById(R.id.pin_digit_5);

		CustomFontDarkEditTextContextMenuListened.OnContextMenuListener contextMenuListener = new CustomFontDarkEditTextContextMenuListened.OnContextMenuListener() {
			@Override
			public boolean onTextCopy() {
				// Copies the whole composed PIN, not just the one character in the field whose
				// menu was used.
				final String composedPin = retrieveComposedPin();

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
					ClipData clip = new ClipData(new ClipDescription(composedPin, new String[]{ClipDescription.MIMETYPE_TEXT_PLAIN}),
							new ClipData.Item(composedPin));
					clipboard.setPrimaryClip(clip);
				} else {
					// noinspection deprecation
					android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
					// noinspection deprecation
					clipboard.setText(composedPin);
				}

				return true;
			}

			@Override
			public boolean onTextCut() {
				// copy it
				onTextCopy();

				// clean it
				mDigit0.setText("");
				mDigit1.setText("");
				mDigit2.setText("");
				mDigit3.setText("");
				mDigit4.setText("");
				mDigit5.setText("");

				// set first focus
				mDigit0.requestFocus();

				return true;
			}

			@Override
			public boolean onTextPaste() {
				String pastedText = "";

				// paste the code in our pin field
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
					ClipData primaryClip = clipboard.getPrimaryClip();
					// Only the first clip item's text is used. When there is no clip or the item
					// has no text, pastedText stays empty.
					CharSequence clipText = null != primaryClip ? primaryClip.getItemAt(0).getText() : null;
					if (null != clipText) {
						pastedText = clipText.toString();
					}
				} else {
					// noinspection deprecation
					android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
					// noinspection deprecation
					pastedText = clipboard.getText().toString();
				}

				// The paste is applied only for exactly six digits: "123456" fills all six fields,
				// while "12345" and "12a456" are ignored. true is returned either way.
				if (TextUtils.isDigitsOnly(pastedText) && PIN_LENGTH == pastedText.length()) {
					setComposedPin(pastedText);
				}

				return true;
			}
		};
		mDigit0.setContextMenuListener(contextMenuListener);
		mDigit1.setContextMenuListener(contextMenuListener);
		mDigit2.setContextMenuListener(contextMenuListener);
		mDigit3.setContextMenuListener(contextMenuListener);
		mDigit4.setContextMenuListener(contextMenuListener);
		mDigit5.setContextMenuListener(contextMenuListener);

		// initialize accept view
		initAcceptView();

		// set focus handling
		setFocusHandling();

		// keep the digit fields square
		addObserverForSquareShape(mDigit0);
		addObserverForSquareShape(mDigit1);
		addObserverForSquareShape(mDigit2);
		addObserverForSquareShape(mDigit3);
		addObserverForSquareShape(mDigit4);
		addObserverForSquareShape(mDigit5);

		// retrieve parameters coming in:
		mEmail = getIntent().getStringExtra(KEY_EMAIL_ADDRESS);

		// initialize on click listeners
		initOnClickListeners();

		// trigger animation
		triggerCodeInfoAnimation();

		// debug early warning sign
		if (ProductHelper.isStaging(this)) {
			TextView warning = new FeoAutoFitTextView2(this);
			warning.setText("STAGING");
			warning.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
			warning.setTextColor(Color.RED);
			warning.setMaxLines(1);
			warning.setShadowLayer(1f, 2f, 2f, Color.argb(255, 255, 255, 255));
			ViewGroup rootView = (ViewGroup) findViewById(R.id.main_wrapper_view);
			rootView.addView(warning, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		}
	}

	/**
	 * If a digit field has focus, focus moves to its left neighbour, whose focus listener clears
	 * it, so delete erases the previous digit; on the first field nothing happens. Otherwise focus
	 * goes to the rightmost non-empty field, which is then cleared. For example, with all six
	 * fields filled and focus on the accept view, delete focuses and clears the sixth field.
	 */
	@Override
	public void onDeleteKeyPress() {
		View currentFocus = getCurrentFocus();

		if (currentFocus instanceof CustomFontDarkEditText) {
			if (currentFocus != mDigit0) {
				// go back to previous one
				currentFocus.focusSearch(View.FOCUS_LEFT).requestFocus();
			}

			return;
		}

		if (!TextUtils.isEmpty(mDigit5.getText())) {
			mDigit5.requestFocus();
		} else if (!TextUtils.isEmpty(mDigit4.getText())) {
			mDigit4.requestFocus();
		} else if (!TextUtils.isEmpty(mDigit3.getText())) {
			mDigit3.requestFocus();
		} else if (!TextUtils.isEmpty(mDigit2.getText())) {
			mDigit2.requestFocus();
		} else if (!TextUtils.isEmpty(mDigit1.getText())) {
			mDigit1.requestFocus();
		} else {
			mDigit0.requestFocus();
		}
	}

	@Override
	protected void onDestroy() {
		// release the keyboard's reference to this activity
		mCustomKeyboard.destroy();
		super.onDestroy();
	}

	@Override
	public void onNumberPress(char value) {
		TextView inputComponent = retrieveCurrentlyFocusedInputField();

		if (null != inputComponent) {
			// Setting the text fires the field's watcher, which moves focus to the next position.
			inputComponent.setText(String.valueOf(value));
		}
	}

}
