/*
 * Shows a question workshop menu with two action rows, which start WriteQuestionActivity and
 * CqmRateActivity, and a separate stats row, which starts CqmMyQuestionStatsActivity. The user is
 * loaded from the database by the id passed in the launching Intent. Each row forwards that user's
 * id to the screen it starts. The DatabaseHandler opened here is kept for the activity's life and
 * closed in onDestroy.
 */
package se.brisatra.quizkampen.act.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import se.brisatra.quizkampen.act.base.QkBackgroundActivity;
import se.brisatra.quizkampen.adapters.BasicListAdapter;
import se.brisatra.quizkampen.adapters.BasicListData;
import se.brisatra.quizkampen.adapters.MergeListAdapter;
import se.brisatra.quizkampen.adapters.QkPaddingView;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.models.User;
import se.brisatra.quizkampen.sound.SoundHandler;

public class QuestionWorkshopActivity extends QkBackgroundActivity {

    private DatabaseHandler dbHandler;
    private User user;
    /**
     * Holds this activity so the anonymous row actions can use it for sounds and Intents.
     */
    private Activity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qk_list);
        activity = this;
        // Calls setHasSeenCqm as soon as the screen is created, so the flag is set even if the
        // user leaves without picking a row.
        QkSettingsHelper.setHasSeenCqm(this);
        dbHandler = new DatabaseHandler(this);

        // The launching Intent must carry extras. With no extras at all, getExtras returns null
        // and this line throws; a missing key makes getLong return 0.
        long userId = getIntent().getExtras().getLong(DatabaseHandler.KEY_USER_ID);

        // The row actions pass on the loaded user's id, not the raw extra.
        user = dbHandler.getUser(userId);

        ArrayList<BasicListData> actionList = new ArrayList<BasicListData>();
        ArrayList<BasicListData> statsList = new ArrayList<BasicListData>();

        // Each row plays the cell click sound, then starts its target activity with the user id as
        // an extra. This activity is not finished, so it stays on the back stack.
        actionList.add(new BasicListData(R.drawable.questions_submit_icon, R.string.workshop_menu_submit,
                new BasicListData.Action() {
                    @Override
                    public void go() {
                        SoundHandler.getInstance(activity).playSound(activity, SoundHandler.SOUND_CELL_CLICK);
                        Intent intent = new Intent(activity, WriteQuestionActivity.class);
                        intent.putExtra(DatabaseHandler.KEY_USER_ID, user.getId());
                        startActivity(intent);
                    }
                }, this));

        //avd med questionstobereviewed
        actionList.add(new BasicListData(R.drawable.questions_review_icon, R.string.workshop_menu_review,
                new BasicListData.Action() {
                    @Override
                    public void go() {
                        SoundHandler.getInstance(activity).playSound(activity, SoundHandler.SOUND_CELL_CLICK);
                        Intent intent = new Intent(activity, CqmRateActivity.class);
                        intent.putExtra(DatabaseHandler.KEY_USER_ID, user.getId());
                        startActivity(intent);
                    }
                }, this));

        statsList.add(new BasicListData(R.drawable.questions_stats_icon, R.string.workshop_menu_stats,
                new BasicListData.Action() {
                    @Override
                    public void go() {
                        SoundHandler.getInstance(activity).playSound(activity, SoundHandler.SOUND_CELL_CLICK);
                        Intent intent = new Intent(activity, CqmMyQuestionStatsActivity.class);
                        intent.putExtra(DatabaseHandler.KEY_USER_ID, user.getId());
                        startActivity(intent);
                    }
                }, this));


        ListView listView = (ListView) findViewById(R.id.basicList);

        listView.addHeaderView(new QkPaddingView(this, 0,
                (int) getResources().getDimension(R.dimen.qk_top_margin), 0, 0));
        listView.addFooterView(new QkPaddingView(this, 0,
                (int) getResources().getDimension(R.dimen.qk_top_margin), 0, 0));

        MergeListAdapter adapter = new MergeListAdapter();

        BasicListAdapter actionListAdapter = new BasicListAdapter(this, actionList);
        BasicListAdapter statsListAdapter = new BasicListAdapter(this, statsList);
        // The stats group gets twice the usual list top margin, which sets it apart from the two
        // action rows above.
        statsListAdapter.setQkHeaderView(new QkPaddingView(this, 0,
                (int) getResources().getDimension(R.dimen.qk_list_top_margin) * 2, 0, 0));

        adapter.addAdapter(actionListAdapter);
        adapter.addAdapter(statsListAdapter);

        listView.setAdapter(adapter);

        // The title header is added after the padding header, so it is drawn below that padding at
        // the top of the list.
        LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout header = (LinearLayout) li.inflate(R.layout.workshop_header_text, null, false);
        header.setGravity(Gravity.START);
        listView.addHeaderView(header);
        TextView headerText = (TextView) header.findViewById(R.id.headerText);

        headerText.setText(R.string.workshop_title);


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Sets the support action bar's custom view to the standard layout each time the menu is
        // created, then lets the superclass build the menu.
        getSupportActionBar().setCustomView(R.layout.standard_actionbar);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the database handler opened in onCreate.
        dbHandler.close();
    }

}
