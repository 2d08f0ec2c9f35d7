/*
 * Lists ShareListData entries as rows showing an icon and centered text, all of one view type,
 * through the header-aware QkListAdapter. A single click listener reads the row index stored under
 * TAG_POSITION during render and passes that data item to OnShareListClickListener. Row views
 * cache a ViewHolder under TAG_VIEWHOLDER, so the subviews are looked up only once per inflated
 * row.
 */
package se.brisatra.quizkampen.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;

/**
 * Adapter class used for queuing between activity's listview data and the listview itself It is
 * also responsible for creating & inflating individual listview-cells
 */
public class ShareListAdapter extends QkListAdapter<ShareListData>
{
    private View.OnClickListener onClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // The tag holds the data index already shifted past any header, so it indexes data
            // directly.
            int position = (Integer)v.getTag(R.id.TAG_POSITION);
            onShareListClickListener.onShareListClick(data.get(position));
        }
    };
    private ArrayList<ShareListData> data;
    private OnShareListClickListener onShareListClickListener;

    public ShareListAdapter(Context context, ArrayList<ShareListData> objects)
    {
        super(context, 0, objects);
        data = objects;
    }

    @Override
    public int getQkCount()
    {
        return data.size();
    }

    @Override
    public long getQkItemId(int position)
    {
        // Ids come from the text hash, so two entries with equal text share an id.
        return data.get(position).getText().hashCode();
    }

    @Override
    public int getQkItemViewType(int position)
    {
        return 0;
    }

    @Override
    public int getQkViewTypeCount()
    {
        return 1;
    }

    @Override
    public View inflateQkListView(int position, LayoutInflater inflater, ViewGroup parent)
    {
        return inflater.inflate(R.layout.qk_basic_list_item, parent, false);
    }

    @Override
    public void renderQkListView(int position, View convertView, ViewGroup parent)
    {
        ShareListData shareData = data.get(position);
        ViewHolder.from(convertView, onClickListener).render(shareData, position);
    }

    public void setOnShareListClickListener(OnShareListClickListener onShareListClickListener)
    {
        this.onShareListClickListener = onShareListClickListener;
    }

    public static class ViewHolder
    {
        public TextView centerText, bottomText;
        public ImageView icon;
        public View root;

        public ViewHolder(View root, View.OnClickListener onClickListener)
        {
            this.root = root;
            // The icon id comes from the Facebook library's resources, not from the app's own R.
            this.icon = (ImageView)root.findViewById(com.facebook.R.id.icon);
            this.centerText = (TextView)root.findViewById(R.id.centerText);
            this.bottomText = (TextView)root.findViewById(R.id.bottomText);
            FeoGraphicsHelper.addGameCellStyle1(centerText);
            // Share rows use only the center text, so the bottom line is hidden.
            bottomText.setVisibility(View.GONE);
            root.setOnClickListener(onClickListener);
        }

        /**
         * Reuses the cached holder when present; the click listener is attached only when a holder
         * is first created.
         */
        public static ViewHolder from(View v, View.OnClickListener onClickListener)
        {
            Object tag = v.getTag(R.id.TAG_VIEWHOLDER);
            ViewHolder viewHolder;

            if (tag instanceof ViewHolder)
                viewHolder = (ViewHolder)tag;
            else
            {
                viewHolder = new ViewHolder(v, onClickListener);
                v.setTag(R.id.TAG_VIEWHOLDER, viewHolder);
            }

            return viewHolder;
        }

        public View render(ShareListData shareData, int position)
        {
            // Rewritten on every render, so a recycled row reports its current index when clicked.
            root.setTag(R.id.TAG_POSITION, position);
            icon.setImageDrawable(shareData.getIcon());
            centerText.setText(shareData.getText());

            return root;
        }
    }

    public interface OnShareListClickListener
    {
        void onShareListClick(ShareListData data);
    }
}
