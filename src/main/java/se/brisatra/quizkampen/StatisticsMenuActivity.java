/*
 * Statistics menu that shows the user's avatar and name and sends three rows to listener objects
 * built with this activity. onCreate loads the user by the id in the intent extras.
 * openYourStatistics starts StatisticsActivity for that same user. The DialogListener callbacks do
 * nothing.
 */
package se.brisatra.quizkampen;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import se.brisatra.quizkampen.d.DatabaseHelper;
import se.brisatra.quizkampen.de.premium.R;
import se.brisatra.quizkampen.f.User;
import se.brisatra.quizkampen.g.SoundManager;
import se.brisatra.quizkampen.views.AvatarLoader;
import se.brisatra.quizkampen.views.DialogListener;

public class StatisticsMenuActivity extends BaseActivity implements DialogListener{
	User user;
	Activity activity;
	private DatabaseHelper databaseHelper;
	
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.statistics_menu);
		this.activity = this;
		databaseHelper = new DatabaseHelper(this);

		Bundle extras = getIntent().getExtras();
		// The intent must carry EXTRA_USER_ID; without it getLong yields 0.
		long userId = extras.getLong(DatabaseHelper.EXTRA_USER_ID);
		user = databaseHelper.getUser(userId);

		ImageView avatar = (ImageView)this.findViewById(R.id.avatarImage);
		
		AvatarLoader.loadAvatar(this, avatar, user);

		TypefacedTextView textView = (TypefacedTextView)this.findViewById(R.id.usernameText);
		textView.setText(user.getUsername());

		RelativeLayout ratingLayout = (RelativeLayout)this.findViewById(R.id.rating);
		ratingLayout.setOnClickListener(new RatingListener(this));

		RelativeLayout questionWriters = (RelativeLayout)this.findViewById(R.id.questionWriters);
		questionWriters.setOnClickListener(new QuestionWritersListener(this));

		RelativeLayout yourStatistics = (RelativeLayout)this.findViewById(R.id.yourStatistics);
		yourStatistics.setOnClickListener(new YourStatisticsListener(this));
	}

	// Plays the click sound and opens the user's own statistics
	void openYourStatistics() {
		SoundManager.getInstance(activity).playSound(activity, 2);
		Intent intent = new Intent(activity, StatisticsActivity.class);
		// StatisticsActivity reads this extra in onCreate to load the same user.
		intent.putExtra(DatabaseHelper.EXTRA_USER_ID, user.getId());
		startActivity(intent);
	}

	/**
	 * Dismissing a dialog needs no action on this screen.
	 */
	@Override
	public final void onDismiss() {

	}

	
	@Override
	protected void onDestroy() {
	    super.onDestroy();
	    // The helper opened in onCreate is closed after the base teardown.
	    databaseHelper.close();
	}


	@Override
	public final void onCancel() {

	}
}
