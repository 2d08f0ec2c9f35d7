/*
 * Builds a list screen for sharing a brag and starts uploading a screenshot. The player id and the
 * screenshot file path come from the launching intent's extras. The adapter gets the brag button
 * text as its title, the "brag_" prefix and a list of labeled intents.
 */
package se.brisatra.quizkampen;

import android.content.pm.LabeledIntent;
import android.os.Bundle;
import android.widget.ListView;

import java.util.ArrayList;

import se.brisatra.quizkampen.data.DatabaseHelper;
import se.brisatra.quizkampen.de.premium.R;
import se.brisatra.quizkampen.model.User;

public class BragActivity extends BaseActivity {

    BragAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.facebook_friends);
        ListView list = (ListView) findViewById(R.id.list);
        String url_serverpath = getString(R.string.url_website) + "/app";
        DatabaseHelper dataHelper = new DatabaseHelper(this);
        User player = dataHelper.getPlayer(getIntent().getExtras().getLong(DatabaseHelper.EXTRA_ID));
        String screenshotfile = getIntent().getExtras().getString("KEY_SCREENSHOT");
        String title = getString(R.string.brag_btn);
        // The list is created empty here and passed to the adapter as it is.
        ArrayList<LabeledIntent> labeledImportMessageIntents = new ArrayList<LabeledIntent>();
        adapter = new BragAdapter(labeledImportMessageIntents, title, "brag_", BragActivity.this);
        list.setAdapter(adapter);
        // The upload task is started with the file path read from the "KEY_SCREENSHOT" extra.
        new ScreenshotUploadTask(this, (byte) 0).execute(screenshotfile);
    }
}
