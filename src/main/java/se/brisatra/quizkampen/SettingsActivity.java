/*
 * Shows the settings hub and sends each row's click to its own listener object, each built with
 * this activity. onCreate loads the user by the id in the intent extras and prepares the avatar
 * before showing the avatar row. The premium row is shown and clickable only when
 * PreferenceHelper.isPremium reports false. addInfoView overrides the base activity to put a
 * single info image into the action bar.
 */
package se.brisatra.quizkampen;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import se.brisatra.quizkampen.d.DatabaseHelper;
import se.brisatra.quizkampen.de.premium.R;
import se.brisatra.quizkampen.f.PreferenceHelper;
import se.brisatra.quizkampen.f.User;

public class SettingsActivity extends BaseActivity{
	User user;
	Activity activity;
	private DatabaseHelper databaseHelper;



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.settings);
		this.activity = this;

		databaseHelper = new DatabaseHelper(this);

		Bundle extras = getIntent().getExtras();

		// The intent must carry EXTRA_USER_ID; without it getLong yields 0.
		long userId = extras.getLong(DatabaseHelper.EXTRA_USER_ID);
		user = databaseHelper.getUser(userId);

		RelativeLayout userSettingsLayout = (RelativeLayout)this.findViewById(R.id.userSettings);
		userSettingsLayout.setOnClickListener(new UserSettingsListener(this));

		RelativeLayout createAvatarLayout = (RelativeLayout)this.findViewById(R.id.createAvatar);
		// Avatar data is prepared for this user before the row that opens the avatar editor
		// becomes visible.
		PreferenceHelper.prepareAvatar(this, user);
		createAvatarLayout.setVisibility(RelativeLayout.VISIBLE);
		createAvatarLayout.setOnClickListener(new AvatarListener(this));

		RelativeLayout colorPaletteLayout = (RelativeLayout)this.findViewById(R.id.colorPalette);
		colorPaletteLayout.setOnClickListener(new ColorPaletteListener(this));

		RelativeLayout createQuestionsLayout = (RelativeLayout)this.findViewById(R.id.createQuestions);
		createQuestionsLayout.setOnClickListener(new QuestionsListener(this));

		RelativeLayout helpLayout = (RelativeLayout)this.findViewById(R.id.help);
		helpLayout.setOnClickListener(new HelpListener(this));

		RelativeLayout premiumLayout = (RelativeLayout)this.findViewById(R.id.premium);
		// For premium users the row keeps whatever visibility the layout gives it and gets no
		// click listener.
		if(!PreferenceHelper.isPremium(this)){
			premiumLayout.setVisibility(RelativeLayout.VISIBLE);
			premiumLayout.setOnClickListener(new PremiumListener(this));
		}

		// The EULA text is centred here and opens the EULA through its own listener.
		TypefacedTextView t = (TypefacedTextView) this.findViewById(R.id.eulaText);
		t.setGravity(Gravity.CENTER);
		t.setOnClickListener(new EulaListener(this));


	}
	
	@Override
	protected void onDestroy() {
	    super.onDestroy();
	    // The helper opened in onCreate is closed after the base teardown.
	    databaseHelper.close();
	}
	
	@Override
	public final void addInfoView() {
		ImageView info = new ImageView(this);
		info.setImageResource(R.drawable.settings_info);
		info.setOnClickListener(new InfoListener(this));
		// addActionBarViews takes a list, here holding only the info image.
		ArrayList<ImageView> list = new ArrayList<ImageView>();
		list.add(info);
		addActionBarViews(list);
	}





}
