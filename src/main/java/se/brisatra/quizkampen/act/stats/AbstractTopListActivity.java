/*
 * Base screen for top lists: onCreate builds a list with an inflated header and a padding footer
 * and keeps it hidden, then asks the subclass for header texts and to load content. Subclasses
 * fetch data asynchronously, call initGUI to reveal the list and pass the items to updateListView,
 * which hands them to the shared adapter.
 */
package se.brisatra.quizkampen.act.stats;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import se.brisatra.quizkampen.act.base.QkBackgroundActivity;
import se.brisatra.quizkampen.base.R;

public abstract class AbstractTopListActivity extends QkBackgroundActivity {

    ListView listView;
    TopListAdapter topListAdapter;
    protected TextView mTopListHeader;
    protected TextView mTopListsubHeader;

    public Activity getContext() {
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.top_list_users);

        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        LinearLayout header = (LinearLayout) inflater.inflate(R.layout.top_list_header, null, false);
        LinearLayout space = (LinearLayout) inflater.inflate(R.layout.list_padding, null, false);

        mTopListHeader = (TextView) header.findViewById(R.id.topListHeader);
        mTopListsubHeader = (TextView) header.findViewById(R.id.topListsubHeader);

        listView = (ListView) findViewById(R.id.listView);
        // Hidden until a subclass calls initGUI, so an empty list is not shown while content
        // loads.
        listView.setVisibility(View.GONE);

        topListAdapter = new TopListAdapter(this);

        // The title hooks run here inside onCreate, so any subclass state they read must be set
        // before super.onCreate.
        mTopListHeader.setText(getHeaderTitle());
        mTopListsubHeader.setText(getSubHeaderTitle());

        // Header and footer are added before setAdapter, which older Android versions require.
        listView.addHeaderView(header);
        listView.addFooterView(space);
        listView.setAdapter(topListAdapter);

        // Runs last, so the adapter is attached before any loaded items arrive.
        loadContent();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportActionBar().setCustomView(R.layout.standard_actionbar);

        return super.onCreateOptionsMenu(menu);
    }

    protected void updateListView(final List<TopListItem> theItems) {
        topListAdapter.refreshTopList(theItems);
    }

    protected abstract String getHeaderTitle();

    protected abstract String getSubHeaderTitle();

    protected abstract void loadContent();

    protected void initGUI() {
        listView.setVisibility(View.VISIBLE);
    }

}
