/*
 * Lists the top question writers: it supplies BaseListActivity with a title from resources and
 * loads the list through AccountService with a WritersTopListCallback.
 */
package se.brisatra.quizkampen;

import se.brisatra.quizkampen.de.premium.R;
import se.brisatra.quizkampen.server.AccountService;

public class WritersTopListActivity extends BaseListActivity {
	
	@Override
	protected final String getListTitle() {
		return getResources().getString(R.string.writers_top_list_title);
	}

	@Override
	protected final void loadList() {
		AccountService.getInstance(this).loadWritersTopList(this, new WritersTopListCallback(this));
	}
	
}
