package se.brisatra.quizkampen.act.settings;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import se.brisatra.quizkampen.act.base.QkBackgroundActivity;
import se.brisatra.quizkampen.adapters.QkColorHelper;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.dialogs.BuyPremiumDialog;
import se.brisatra.quizkampen.dialogs.BuyPremiumDialogListener;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.models.User;

/**
 * A premium-gated palette of 10 background schemes. The chosen scheme is saved and applied to the
 * whole app at once.
 */
public class ColorPaletteActivity extends QkBackgroundActivity implements BuyPremiumDialogListener {
	private User user;
	private DatabaseHandler dbHandler;

	/**
	 * Reference to the button currently set.
	 */
	private View currentColorButton;

	/**
	 * Creates a background and foreground with specified colors, renders that to the button.
	 */
	private Drawable createColorButton(int backgroundColor, int drawableId) {
		return FeoGraphicsHelper.getMaskDrawable(this, R.drawable.color_button_alpha, drawableId, backgroundColor);
	}

	/**
	 * Creates a state dependent button with specified index as color.
	 *
	 * @param i Imagebutton index, and the color scheme to render.
	 */
	private StateListDrawable getButton(int i) {
		//Creates a "pushed in" white background to show that we are viewing that particular mode.
		Drawable up = createColorButton(QkColorHelper.getBackgroundColor(i, this), R.drawable.color_button_up);
		Drawable down = createColorButton(QkColorHelper.getBackgroundColor(i, this), R.drawable.color_button_down);

		StateListDrawable states = new StateListDrawable();
		// StateListDrawable uses the first matching state, so the empty catch-all set must stay
		// last or it would hide the selected and pressed looks.
		states.addState(new int[]{android.R.attr.state_selected}, down);
		states.addState(new int[]{android.R.attr.state_pressed}, down);
		states.addState(new int[]{}, up);
		return states;
	}

	/**
	 * Here we'll init the 10 buttons and mark the current color scheme as selected.
	 * Also adds the behaviour for when clicking the buttons.
	 */
	private void initButtons() {
		//Fetches the stored color scheme
		int selected = QkSettingsHelper.getBackgroundInt(this);

		// The layout must hold the ids color_button1 to color_button10, and index i maps to scheme
		// i. For example, color_button3 shows scheme 2. A missing id makes findViewById return
		// null, and iv.setImageDrawable then throws.
		for (int i = 0; i < 10; i++) {
			String name = "color_button" + (i + 1);
			int id = getResources().getIdentifier(name, "id", getPackageName());
			//Creates the button for this scheme
			StateListDrawable s = getButton(i);
			ImageView iv = (ImageView) findViewById(id);
			//Check if the current button is set.
			if (i == selected) {
				setAsCurrent(iv);
			}
			iv.setImageDrawable(s);
			iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
			// The tag carries the scheme index so the shared listener knows which button was
			// clicked.
			iv.setTag(i);
			iv.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					int i = (int) v.getTag();
					changeBg(i);
					ColorPaletteActivity.this.setAsCurrent(v);
					//Indicating that we have manually set the color scheme.
					QkSettingsHelper.setColorSchemeManuallyHasBeenSet(v.getContext(), true);
				}
			});
		}
	}

	private void loadButton(LinearLayout a) {

	}

	/**
	 * Will set the view as currently set, disables the previous one if there is any.
	 */
	private void setAsCurrent(View v) {
		// Keeps at most one button selected at a time.
		if (currentColorButton != null) {
			currentColorButton.setSelected(false);
		}
		currentColorButton = v;
		currentColorButton.setSelected(true);
	}

	@Override
	public void canceledDialog() {
		finish();
	}

	//Changes the background of the entire app to the one specified
	public void changeBg(int mode) {
		QkSettingsHelper.saveNewBg(this, mode);
		setBackgroundWithPattern(this);
		// Assumes the action bar's custom view is a RelativeLayout. It is emptied before
		// setActionbarBG is called.
		RelativeLayout ab = (RelativeLayout) getSupportActionBar().getCustomView();
		ab.removeAllViews();
		setActionbarBG();
	}

	public Context getContext() {
		return this;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.color_palette);
		dbHandler = new DatabaseHandler(this);
		long userId = getIntent().getExtras().getLong(DatabaseHandler.KEY_USER_ID);
		user = dbHandler.getUser(userId);

		// Users without premium see only the dialog and the buttons are never set up. Both dialog
		// outcomes finish the activity.
		if (!QkSettingsHelper.hasPremiumFeatures(this, user)) {
			final String title = getString(R.string.menu_colors);
			final String message = getString(R.string.premium_color_mess);
			final BuyPremiumDialog dialog = new BuyPremiumDialog(this, this, title, message);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					dialog.show();
				}
			});
		} else {
			initButtons();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void openedGooglePlay() {
		finish();
	}
}
