/*
 * Shows several ListAdapters as one list, with their rows placed end to end in the order the
 * adapters were added. Each lookup walks the child adapters and subtracts each child's count until
 * the position falls inside one child, then asks that child using the local offset. View types are
 * shifted by the total type count of the earlier children, so the type numbers of different
 * children never collide. One shared observer passes every child's change or invalidation on as
 * this adapter's own.
 */
package se.brisatra.quizkampen.adapters;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

public class MergeListAdapter extends BaseAdapter {
    /**
     * The order of this list sets the row order; adapters are only ever appended.
     */
    protected List<ListAdapter> adapterList;

    /**
     * One observer instance is shared by all children, so any child's refresh reaches whoever
     * observes the merged adapter.
     */
    private final DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            notifyDataSetInvalidated();
        }
    };

    public MergeListAdapter() {
        adapterList = new ArrayList<ListAdapter>();
    }

    /**
     * The new adapter's rows come after all rows already merged; registering the same adapter
     * twice passes this observer to it a second time, which a BaseAdapter child rejects with
     * IllegalStateException.
     */
    public void addAdapter(final ListAdapter adapter) {
        adapterList.add(adapter);
        adapter.registerDataSetObserver(dataSetObserver);
    }

    @Override
    public int getCount() {
        // Sum of all child counts; an empty adapter list gives 0.
        int c = 0;
        for (final ListAdapter adapter : adapterList) {
            c += adapter.getCount();
        }
        return c;
    }

    @Override
    public Object getItem(final int position) {
        // With children of sizes 3 and 2, position 4 fails 4 < 3, so c becomes 3; it then passes 4
        // < 5 and returns item 1 of the second child.
        int c = 0;
        for (final ListAdapter adapter : adapterList) {
            final int size = adapter.getCount();
            if (position < c + size) {
                return adapter.getItem(position - c);
            }
            c += size;
        }
        // Reached when the position is at or past the total count.
        return null;
    }

    @Override
    public long getItemId(final int position) {
        int c = 0;
        for (final ListAdapter adapter : adapterList) {
            final int size = adapter.getCount();
            if (position < c + size) {
                return adapter.getItemId(position - c);
            }
            c += size;
        }
        return -1L;
    }

    @Override
    public int getItemViewType(int position) {
        // Here position itself is reduced by each skipped child, and t collects the type counts of
        // those children. For example, with a first child of 3 rows and 2 types, position 4
        // becomes 1 in the second child, and its type 0 is reported as 2.
        int t = 0;
        int v = -1;
        for (final ListAdapter adapter : adapterList) {
            final int c = adapter.getCount();
            if (position < c) {
                v = t + adapter.getItemViewType(position);
                break;
            }
            position -= c;
            t += adapter.getViewTypeCount();
        }
        // Stays -1 (the value of Adapter.IGNORE_ITEM_VIEW_TYPE) when the position is out of range.
        return v;
    }

    @Override
    public View getView(int position, final View convertView, final ViewGroup parent) {
        int c = 0;
        for (final ListAdapter adapter : adapterList) {
            final int size = adapter.getCount();
            if (position < c + size) {
                // convertView is passed on unchanged; the shifted type numbers make sure a
                // recycled view comes from the same child's layout.
                return adapter.getView(position - c, convertView, parent);
            }
            c += size;
        }
        return null;
    }

    @Override
    public int getViewTypeCount() {
        int t = 0;
        for (final ListAdapter adapter : adapterList) {
            t += adapter.getViewTypeCount();
        }
        // Clamped to at least 1 because ListView throws IllegalArgumentException for a view type
        // count below 1, which would happen with no children.
        return Math.max(t, 1);
    }

}
