package se.brisatra.quizkampen.adapters;

import android.content.pm.LabeledIntent;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;

/**
 * Data class used for holding all data relevant to creating a <b>Share via..</b> - listview-cell.
 * You can create the data for a listview and pass it to the
 * {@link se.brisatra.quizkampen.adapters.ShareListAdapter adapter}
 */
public class ShareListData
{
    private Drawable mIcon = null;
    private LabeledIntent mIntent = null;
    private String mShareType;
    private String mText;
    private Runnable mRunnable;

    /**
     * One share-list entry. Icon and text are required; the intent and the runnable may be null,
     * and shareType stays null with this constructor.
     */
    public ShareListData(@NonNull Drawable icon, @NonNull String text, LabeledIntent intent,
                         Runnable runnable)
    {
        this.mIcon = icon;
        this.mText = text;
        this.mIntent = intent;
        this.mRunnable = runnable;
    }

    /**
     * Same as above, plus a share-type string.
     */
    public ShareListData(@NonNull Drawable icon, @NonNull String text, LabeledIntent intent,
                         Runnable runnable, String shareType)
    {
        this(icon, text, intent, runnable);
        this.mShareType = shareType;
    }

    public Drawable getIcon()
    {
        return mIcon;
    }

    public LabeledIntent getIntent()
    {
        return mIntent;
    }

    public Runnable getRunnable()
    {
        return mRunnable;
    }

    public String getShareType()
    {
        return mShareType;
    }

    public String getText()
    {
        return mText;
    }
}
