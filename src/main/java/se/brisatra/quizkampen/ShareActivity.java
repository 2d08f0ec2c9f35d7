/*
 * Builds invitation texts for mail, Twitter and SMS and hands them to a background ShareTask that
 * fills the share list. Each template is formatted with the user's name and the site address plus
 * "/app". On Amazon builds a single Amazon message replaces all three texts and no url is sent.
 * The BragAdapter starts with an empty LabeledIntent list and the "share_" prefix.
 */
package se.brisatra.quizkampen;

import android.content.pm.LabeledIntent;
import android.os.Bundle;
import android.widget.ListView;

import java.util.ArrayList;

import se.brisatra.quizkampen.d.DatabaseHelper;
import se.brisatra.quizkampen.de.premium.R;
import se.brisatra.quizkampen.f.User;

public class ShareActivity extends BaseActivity{
	BragAdapter shareAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.facebook_friends);

		ListView list = (ListView) this.findViewById(R.id.list);

		String mailSubject = this.getString(R.string.share_mail_subject);
		String mailMessageTemplate = this.getString(R.string.share_mail_mess);
		String twitterMessageTemplate = this.getString(R.string.share_twitter_mess);
		String smsMessageTemplate = this.getString(R.string.share_sms_mess);		
		// The website string from resources with "/app" appended is the link placed in every
		// non-Amazon message.
		String url = this.getString(R.string.url_website)+"/app";


		// get current user's name
		long userId = this.getIntent().getExtras().getLong(DatabaseHelper.EXTRA_USER_ID);
		// The helper is opened only to read the user and is closed at once, so this activity keeps
		// no database handle.
		DatabaseHelper db = new DatabaseHelper(this);
		User user = db.getUser(userId);
		db.close();
		
		// Each template takes the username as its first argument and the url as its second.
		String mailMessage = String.format(mailMessageTemplate, user.getUsername(), url);
		String twitterMessage = String.format(twitterMessageTemplate, user.getUsername(), url);
		String smsMessage = String.format(smsMessageTemplate, user.getUsername(), url);
		
		// If anything in the Amazon branch throws, the exception is caught and the messages built
		// so far are kept.
		try {
			if (DialogHelper.isAmazonBuild(this)) {
				mailMessage = this.getString(R.string.share_amazon_message);
				twitterMessage = this.getString(R.string.share_amazon_message);
				smsMessage = this.getString(R.string.share_amazon_message);
				url = "";
				
				// The Amazon message is formatted with the username only.
				mailMessage = String.format(mailMessage, user.getUsername());
				twitterMessage = String.format(twitterMessage, user.getUsername());
				smsMessage = String.format(smsMessage, user.getUsername());
				// On Amazon builds ShareTask receives null in the url position.
				url = null;
			}
		}
		catch (Exception e) {
			
		}
		
		String friends = this.getString(R.string.share_invite_friends);

		ArrayList<LabeledIntent> intentList = new ArrayList<LabeledIntent>();

		// create adapter
		shareAdapter = new BragAdapter(intentList, friends, "share_", this);
		list.setAdapter(shareAdapter);

		// Arguments go in a fixed order: subject, mail text, Twitter text, url, SMS text, then an
		// empty string.
		new ShareTask(this).execute(mailSubject, mailMessage, twitterMessage, url, smsMessage, "");

	}
}
