/*
 * Fills the shared top-list screen with question writers ranked by approved questions. The header
 * texts come from resources. loadContent requests the writers list from the server and, on
 * success, builds the UI and passes the parsed items to updateListView; errors are left to the
 * callback class. onCreate also logs a leaderboard analytics event.
 */
package se.brisatra.quizkampen.act.stats;

import android.os.Bundle;

import org.json.JSONObject;

import java.util.List;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.callback.QkErrorDialogAgnosticErrorTriggersDialogCallback;
import se.brisatra.quizkampen.connection.client.QkApiWrapper;
import se.brisatra.quizkampen.helpers.FbEventsHelper;
import se.brisatra.quizkampen.helpers.facebook.FacebookLoggerDelegateProvider;

public class WritersTopListActivity extends AbstractTopListActivity {
	
	/**
	 * Key passed with the server reply to handleTopListRequest for the count shown per writer.
	 */
	private static final String KEY_APPROVED_QUESTIONS = "n_approved_questions";
	
	@Override
	protected String getHeaderTitle() {
		return getResources().getString(R.string.stats_q_writers);
	}

	@Override
	protected String getSubHeaderTitle() {
		return getResources().getString(R.string.stats_n_approved_qs);
	}
	
	@Override
	protected void loadContent() {
		
		QkApiWrapper.getInstance(this).getWritersTopList().enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(this) {
			
			@Override
			protected void onApiSuccess(JSONObject serverData) {
				
				// initGUI runs only once data has arrived, and before the list is filled.
				initGUI();
				
				List<TopListItem> result = QkApiWrapper.getInstance(WritersTopListActivity.this).handleTopListRequest(serverData, KEY_APPROVED_QUESTIONS);
				
				updateListView(result);
				
			}
		});
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
    	// Each creation of this screen logs one game_leaderboard event, tagged with the writing
    	// leaderboard's parameter name and type.
    	FbEventsHelper.LeaderboardValues lValue = FbEventsHelper.LeaderboardValues.WRITING;
		Bundle parameters = new Bundle();
    	parameters.putString(lValue.getParamName(), lValue.getType());
    	FacebookLoggerDelegateProvider.newLogger(this).logEvent("game_leaderboard", parameters);
	}

}
