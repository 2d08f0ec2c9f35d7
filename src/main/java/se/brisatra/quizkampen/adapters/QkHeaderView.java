/*
 * A header strip built on FrameLayout that shows a centered title and can gain controls at its end
 * or right edge: a clear icon, an edit/cancel toggle, next and previous arrows, and a skip label.
 * The title's background is a mask drawable tinted with the active or inactive cell color. checkBg
 * rebuilds that background only when the stored background setting has changed since the last
 * check. The edit toggle keeps its mode, 0 or 1, in a view tag and reports every mode change to
 * the listener given to setEditMode. The toggle's labels default to the edit and cancel strings
 * and can be replaced through the two setters.
 */
package se.brisatra.quizkampen.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.support.v4.view.GravityCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import se.brisatra.quizkampen.act.base.QkBackgroundActivity;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.DpHelper;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.helpers.ViewHelper;

public class QkHeaderView extends FrameLayout
{
    /**
     * Title label, always the first child added, so any control added later draws above it.
     */
    public final TextView textView;
    /**
     * Labels for toggle mode 0 and mode 1; the setters change them, but the visible label only
     * updates on the next mode change.
     */
    private String toggleEditUntoggledText, toggleEditToggledText;
    private TextView editTextView, skipTextView;
    private ImageView nextArrow, previousArrow;
    /**
     * Flips the toggle between 0 and 1 by reading the Integer stored under TAG_MODE, so the tag
     * must already be set, which setEditMode does before attaching this listener.
     */
    private final View.OnClickListener editClickListener = new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    int newMode;
                    //noinspection UnnecessaryUnboxing
                    if (((Integer)editTextView.getTag(R.id.TAG_MODE)).intValue() == 0)
                        newMode = 1;
                    else
                        newMode = 0;
                    setToggleEditMode(newMode);
                }
            };
    /**
     * Picks the inactive or the active cell color in setBg.
     */
    private boolean inactive;
    /**
     * Starts at -1, so the first checkBg call builds the background unless the setting itself
     * reads -1.
     */
    private int oldBgColor = -1;
    /**
     * Receives every mode change, including the initial 0 sent from setEditMode.
     */
    private ToggleEditModeClick toggleEditModeClickListener;

    /**
     * Resolves the string resource and delegates to the full constructor with inactive set to
     * false.
     */
    public QkHeaderView(Context context, int stringRes, int paddingTop)
    {
        this(context, context.getResources().getString(stringRes), paddingTop, false);
    }

    public QkHeaderView(Context context, int stringRes, int paddingTop, boolean inactive)
    {
        this(context, context.getResources().getString(stringRes), paddingTop, inactive);
    }

    public QkHeaderView(Context context, String textString, int paddingTop)
    {
        this(context, textString, paddingTop, false);
    }

    public QkHeaderView(Context context, String textString, int paddingTop, boolean inactive)
    {
        super(context);
        // Only the top edge is padded, so the caller controls the gap above the title.
        setPadding(0, paddingTop, 0, 0);

        textView = new TextView(context);
        textView.setTypeface(FeoGraphicsHelper.getDefaultFont(context));
        FeoGraphicsHelper.addGameCellStyle1(textView);
        textView.setGravity(Gravity.CENTER);
        toggleEditUntoggledText = context.getString(R.string.general_edit);
        toggleEditToggledText = context.getString(R.string.general_cancel);

        // The side-margin dimension is reused as padding on all four sides of the title.
        int m = (int)getContext().getResources().getDimension(R.dimen.qk_side_margin);
        textView.setPadding(m, m, m, m);
        // The styled size is already in pixels, so COMPLEX_UNIT_PX stops it from being scaled a
        // second time.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, FeoGraphicsHelper.getStyledAttributePixelSize(context, R.attr.font_size_medium));
        textView.setText(textString);

        this.inactive = inactive;

        addView(textView, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Stores the mode in the tag, shows the matching label and notifies the listener. It needs
     * editTextView and the listener to exist, so it only runs after setEditMode.
     */
    private void setToggleEditMode(int mode)
    {
        editTextView.setTag(R.id.TAG_MODE, mode);
        if (mode == 0)
            editTextView.setText(toggleEditUntoggledText);
        else
            editTextView.setText(toggleEditToggledText);
        toggleEditModeClickListener.onToggleButtonClick(mode);
    }

    /**
     * Casts the context to Activity, so the header must be created with an Activity. QkListAdapter
     * calls this each time the header row is requested, and the comparison keeps drawable
     * rebuilding to real setting changes.
     */
    public void checkBg()
    {
        int color = QkSettingsHelper.getBackgroundInt((Activity)getContext());
        if (oldBgColor != color)
            setBg();
        oldBgColor = color;
    }

    /**
     * Combines the alpha mask and the generic header image, tinted with the chosen color, into the
     * title's background drawable.
     */
    public void setBg()
    {
        int color;
        if (inactive)
            color = QkBackgroundActivity.getInactiveCellColor((Activity)getContext());
        else
            color = QkBackgroundActivity.getActiveCellColor((Activity)getContext());
        Drawable d = FeoGraphicsHelper.getMaskDrawable(getContext(),
                                                       R.drawable.cell_header_generic_alpha,
                                                       R.drawable.cell_header_generic,
                                                       color);
        textView.setBackgroundDrawable(d);
    }

    /**
     * Adds a 4 dp padded image at the end edge, vertically centered, with a content description
     * for accessibility.
     */
    public void setClearButton(OnClickListener listener)
    {
        ImageView view = new ImageView(getContext());
        view.setImageResource(R.drawable.gametable_empty_finished_games);

        int padding = DpHelper.dipsToIntPixels(4, getContext());
        view.setPadding(padding, padding, padding, padding);
        view.setContentDescription(getContext().getResources().getString(R.string.clear_finished_games_desc));

        LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                                           ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_VERTICAL | GravityCompat.END;

        view.setOnClickListener(listener);

        addView(view, params);
    }

    /**
     * Any earlier toggle view is removed first, so repeated calls leave a single toggle wired to
     * the newest listener.
     */
    public void setEditMode(ToggleEditModeClick click)
    {
        toggleEditModeClickListener = click;

        if (editTextView != null)
            ViewHelper.removeFromParent(editTextView);

        editTextView = new TextView(getContext());
        int px10 = DpHelper.dipsToIntPixels(10, getContext());
        int px8 = DpHelper.dipsToIntPixels(8, getContext());
        editTextView.setPadding(px10, px8, px10, px8);
        editTextView.setTypeface(FeoGraphicsHelper.getDefaultFont(getContext()));
        int fontSize = FeoGraphicsHelper.getStyledAttributePixelSize(getContext(),
                R.attr.font_size_medium);
        editTextView
                .setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        FeoGraphicsHelper.addMiguelStyle1(editTextView);

        LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                                           ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_VERTICAL | GravityCompat.END;

        editTextView.setOnClickListener(editClickListener);
        // Sets the tag before the view can be clicked, and immediately reports mode 0 to the new
        // listener.
        setToggleEditMode(0);

        addView(editTextView, params);
    }

    /**
     * Decodes the arrow image, rotates it 270 degrees and doubles its size without filtering. If
     * parent is non-null, the arrow goes into that parent instead of this header.
     */
    public void setNextButton(OnClickListener listener, LinearLayout parent)
    {
        nextArrow = new ImageView(getContext());
        /* Get drawable and rotate following two lines */
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.stats_meter_arrow);
        Bitmap rotated = FeoGraphicsHelper.rotateBitmap(getContext(), bitmap, 270.0f);
        Bitmap scaled = Bitmap.createScaledBitmap(rotated, rotated.getWidth() * 2,
                rotated.getHeight() * 2, false);
        nextArrow.setImageBitmap(scaled);

        nextArrow.setOnClickListener(listener);

        LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                                           ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;

        // The right margin is half the scaled width; for example, a 40 px arrow sits 20 px from
        // the right edge and 8 px above center.
        params.setMargins(0, 0, (int)(scaled.getWidth() * 0.5), (int)(scaled.getHeight() * 0.2));

        if (parent != null)
            parent.addView(nextArrow, params);
        else
            addView(nextArrow, params);
    }

    /**
     * Same as setNextButton, but the arrow is rotated 90 degrees to point the other way.
     */
    public void setPreviousButton(OnClickListener listener, LinearLayout parent)
    {
        previousArrow = new ImageView(getContext());
        /* Get drawable and rotate following two lines */
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.stats_meter_arrow);
        Bitmap rotated = FeoGraphicsHelper.rotateBitmap(getContext(), bitmap, 90.0f);
        Bitmap scaled = Bitmap.createScaledBitmap(rotated, rotated.getWidth() * 2,
                rotated.getHeight() * 2, false);
        previousArrow.setImageBitmap(scaled);

        previousArrow.setOnClickListener(listener);

        LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                                           ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;

        // A right margin of three arrow widths places this arrow left of the next arrow; at 40 px
        // width that is 120 px against the next arrow's 20 px.
        params.setMargins(0, 0, scaled.getWidth() * 3, (int)(scaled.getHeight() * 0.2));

        if (parent != null)
            parent.addView(previousArrow, params);
        else
            addView(previousArrow, params);
    }

    /**
     * Styled like the edit toggle, but anchored with absolute RIGHT gravity rather than END.
     */
    public void setSkipButton(OnClickListener listener)
    {
        skipTextView = new TextView(getContext());
        skipTextView.setText(R.string.general_next);
        int px10 = DpHelper.dipsToIntPixels(10, getContext());
        int px8 = DpHelper.dipsToIntPixels(8, getContext());
        skipTextView.setPadding(px10, px8, px10, px8);
        skipTextView.setTypeface(FeoGraphicsHelper.getDefaultFont(getContext()));
        int fontSize = FeoGraphicsHelper.getStyledAttributePixelSize(getContext(),
                R.attr.font_size_medium);
        skipTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        FeoGraphicsHelper.addMiguelStyle1(skipTextView);

        LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                                           ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;

        skipTextView.setOnClickListener(listener);

        addView(skipTextView, params);
    }

    public void setToggleEditToggledText(String toggleEditToggledText)
    {
        this.toggleEditToggledText = toggleEditToggledText;
    }

    public void setToggleEditUntoggledText(String toggleEditUntoggledText)
    {
        this.toggleEditUntoggledText = toggleEditUntoggledText;
    }
}
