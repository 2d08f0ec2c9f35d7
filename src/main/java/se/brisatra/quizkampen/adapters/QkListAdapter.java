/*
 * A base ArrayAdapter that can place one header view at position 0 ahead of the rows a subclass
 * supplies. Every overridden accessor maps position 0 to the header and shifts other positions
 * down by one, so subclass hooks always receive row indices starting at 0. The header gets view
 * type getQkViewTypeCount(), one past the subclass types, and the fixed id Long.MAX_VALUE - 1. New
 * rows are forced to the themed list item height before each render applies the cell background.
 */
package se.brisatra.quizkampen.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;

import java.util.List;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;

public abstract class QkListAdapter<T> extends ArrayAdapter<T>
{
    protected LayoutInflater layoutInflater;
    protected int listItemHeight;
    protected View qkHeaderView;

    public QkListAdapter(Context context, int resource, List<T> objects)
    {
        super(context, resource, objects);
        layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        listItemHeight = FeoGraphicsHelper.getStyledAttributePixelSize(getContext(),
                R.attr.list_item_height);
    }

    @Override
    public int getCount()
    {
        int count = getQkCount();
        // The header is counted only when there is at least one row, so an empty list shows
        // nothing.
        if (count != 0 && isUsingHeaderView())
            count++;
        return count;
    }

    @Override
    public T getItem(int position)
    {
        if (isUsingHeaderView())
        {
            if (position == 0)
                return null;
            else
                position--;
        }
        return super.getItem(position);
    }

    @Override
    public long getItemId(int position)
    {
        if (isUsingHeaderView())
        {
            if (position == 0)
                return Long.MAX_VALUE - 1;
            else
                position--;
        }
        return getQkItemId(position);
    }

    @Override
    public int getItemViewType(int position)
    {
        if (isUsingHeaderView())
        {
            if (position == 0)
                return getQkViewTypeCount();
            else
                position--;
        }
        return getQkItemViewType(position);
    }

    public abstract int getQkCount();

    public abstract long getQkItemId(int position);

    public abstract int getQkItemViewType(int position);

    public abstract int getQkViewTypeCount();

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        if (isUsingHeaderView())
        {
            if (position == 0)
            {
                // HEADER
                if (qkHeaderView instanceof QkHeaderView)
                    ((QkHeaderView)qkHeaderView).checkBg();

                // The header is returned as is and never recycled; a QkHeaderView first refreshes
                // its background.
                return qkHeaderView;
            }
            else
                position--;
        }
        // Only freshly inflated rows get the fixed-height layout params; recycled rows keep the
        // ones they already have.
        if (convertView == null)
        {
            convertView = inflateQkListView(position, layoutInflater, parent);
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.height = listItemHeight;
            convertView.setLayoutParams(params);
        }

        renderQkListView(position, convertView, parent);
        // Receives the shifted row index and the row count; the header flag is set only when the
        // header is a QkHeaderView.
        QkCellHelper.setCellBackground(this, convertView, position, getQkCount(), isUsingHeaderView() && qkHeaderView instanceof QkHeaderView);
        return convertView;
    }

    @Override
    public int getViewTypeCount()
    {
        // Count header
        if (isUsingHeaderView())
            return getQkViewTypeCount() + 1;
        else
            return getQkViewTypeCount();
    }

    @Override
    public boolean hasStableIds()
    {
        return true;
    }

    public abstract View inflateQkListView(int position, LayoutInflater inflater, ViewGroup parent);

    public boolean isUsingHeaderView()
    {
        return qkHeaderView != null;
    }

    public abstract void renderQkListView(int position, View convertView, ViewGroup parent);

    /**
     * ListView reads getViewTypeCount when the adapter is set, so the header should be set before
     * the adapter is attached.
     */
    public void setQkHeaderView(View qkHeaderView)
    {
        this.qkHeaderView = qkHeaderView;
    }
}
