/*
 * Gives BaseListActivity the country top-list title and loads the list through
 * AccountService.fetchTopList, with a TopListCallback for this activity.
 */
package se.brisatra.quizkampen;

import se.brisatra.quizkampen.c.AccountService;
import se.brisatra.quizkampen.de.premium.R;

public class TopListActivity extends BaseListActivity {


	@Override
	protected final String getTitleText() {
		return this.getResources().getString(R.string.stats_toplist_country);
	}
	
	@Override
	protected final void loadTopList(){
		AccountService.getInstance(this).fetchTopList(this, new TopListCallback(this));
	}

}
