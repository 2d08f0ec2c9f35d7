/*
 * Shows the user's own game statistics in a list that has a header holding the name and avatar and
 * a static footer. onCreate loads the user named by the intent's user-id extra, builds the list
 * hidden with an empty adapter and then starts the request. When the server answers, the JSON is
 * parsed into items, the list is made visible and the adapter's data is replaced. Request errors
 * are left to the callback's dialog handling, so the list stays hidden.
 */
package se.brisatra.quizkampen.act.stats;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import se.brisatra.quizkampen.act.base.QkBackgroundActivity;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.callback.QkErrorDialogAgnosticErrorTriggersDialogCallback;
import se.brisatra.quizkampen.connection.client.QkApiWrapper;
import se.brisatra.quizkampen.connection.common.QkCommonJsonHelper;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.models.User;
import se.brisatra.quizkampen.views.AvatarFactory;

public class UserStatisticsActivity extends QkBackgroundActivity {

    // Class layout variables
    private Activity activity;

    private DatabaseHandler dbHandler;
    private User user;

    private TextView usernameTextView;

    private LinearLayout statHeader;
    private LinearLayout statFooter;

    private ListView listView;
    UserStatisticsAdapter statisticsAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = this;

        dbHandler = new DatabaseHandler(this);

        // The intent must carry extras; with none, getExtras returns null and this throws. A
        // missing key gives user id 0.
        Bundle extras = getIntent().getExtras();
        long userId = extras.getLong(DatabaseHandler.KEY_USER_ID);
        user = dbHandler.getUser(userId);

        // Must run before findViewById for listView below.
        setContentView(R.layout.user_statistics);

        activity = this;

        // Adding header and footer
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent because ListView adds them itself as header and footer.
        statHeader = (LinearLayout) inflater.inflate(R.layout.user_statistics_header, null, false);
        statFooter = (LinearLayout) inflater.inflate(R.layout.user_statistics_footer, null, false);

        // User name
        usernameTextView = (TextView) statHeader.findViewById(R.id.usernameText);
        usernameTextView.setText(user.getName());

        // User Avatar
        AvatarFactory.setAvatarForUser(this, (ImageView) statHeader.findViewById(R.id.avatarImage), user, false, null);

        listView = (ListView) findViewById(R.id.listView);

        // The list stays hidden until the first successful response, so an empty list is never
        // shown.
        listView.setVisibility(View.GONE);

        // Added before setAdapter, which older ListView versions require.
        listView.addHeaderView(statHeader);
        listView.addFooterView(statFooter);

        statisticsAdapter = new UserStatisticsAdapter(this);

        listView.setAdapter(statisticsAdapter);

        // Load the statistics
        loadContent();
    }

    protected void loadContent() {
        QkApiWrapper.getInstance(this).getGameStats().enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(this) {
            @Override
            protected void onApiSuccess(final JSONObject jsonObject) {
                // Parsed before the list is shown so that showing and filling happen together.
                final ArrayList<UserStatisticsListItem> listItems = QkCommonJsonHelper.gameStatsFromJson(jsonObject);
                initGUI();
                updateListView(listItems);
            }
        });
    }

    protected void initGUI() {
        listView.setVisibility(View.VISIBLE);
    }

    protected void updateListView(final List<UserStatisticsListItem> listItems) {
        // Replaces the adapter's data with the parsed items.
        statisticsAdapter.refreshTopList(listItems);
    }
}
