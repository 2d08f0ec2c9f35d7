/*
 * Lets a player who is allowed premium pick one of ten palette colors for the background. onCreate
 * either shows a PremiumDialog, whose close and cancel both end the activity, or builds each of
 * the ten buttons from a tinted bitmap and attaches a click listener. setPaletteColor saves a
 * choice, repaints the window and reapplies the theme. onResume restores the saved color as the
 * window background.
 */
package se.brisatra.quizkampen;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Bundle;
import android.widget.LinearLayout;

import se.brisatra.quizkampen.data.DatabaseHelper;
import se.brisatra.quizkampen.de.premium.R;
import se.brisatra.quizkampen.model.PreferenceHelper;
import se.brisatra.quizkampen.model.User;
import se.brisatra.quizkampen.views.ColorShapeDrawable;
import se.brisatra.quizkampen.views.DialogListener;
import se.brisatra.quizkampen.views.PremiumDialog;
import se.brisatra.util.BitmapLoader;

public class ColorPaletteActivity extends BaseActivity implements DialogListener {

    private User player;
    private DatabaseHelper dataHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.color_palette);
        dataHelper = new DatabaseHelper(this);
        long playerId = getIntent().getExtras().getLong(DatabaseHelper.EXTRA_ID);
        player = dataHelper.getPlayer(playerId);
        if (!PreferenceHelper.canUsePremium(ColorPaletteActivity.this, player)) {
            String title = getString(R.string.menu_colors);
            String message = getString(R.string.premium_color_mess);
            (new PremiumDialog(this, ColorPaletteActivity.this, title, message)).show();
        } else {
            // Buttons are looked up by resource name, color_button1 to color_button10, so palette
            // index i maps to the view id with suffix i + 1.
            for (int i = 0; i < 10; i++) {
                String colorname = "color_button" + (i + 1);
                int colorId = getResources().getIdentifier(colorname, "id", getPackageName());
                Bitmap pre = createColorButton(getPaletteColor(i),
                        R.drawable.color_button_up);
                Bitmap prd = createColorButton(getPaletteColor(i),
                        R.drawable.color_button_down);
                // The pressed state is added first because a StateListDrawable uses the first
                // entry that matches, and the empty state set matches every state.
                StateListDrawable states = new StateListDrawable();
                states.addState(new int[]{android.R.attr.state_pressed},
                        new BitmapDrawable(prd));
                states.addState(new int[]{}, new BitmapDrawable(pre));
                LinearLayout colorbutton = (LinearLayout) findViewById(colorId);
                colorbutton.setBackgroundDrawable(states);
                // The tag carries the palette index, 0 to 9, for the click listener.
                colorbutton.setTag(Integer.valueOf(i));
                colorbutton.setOnClickListener(new ColorButtonClickListener(this));
            }
        }
    }

    /**
     * Makes a button bitmap in the given color. The canvas is filled with the color, and the mask
     * is drawn with DST_IN so that only the mask's opaque area keeps the color. The button image
     * is then drawn on top. The output takes the size of the button image, and the mask is drawn
     * unscaled at the origin.
     */
    private Bitmap createColorButton(int color, int buttonImage) {
        BitmapFactory.Options sharedOptions = new BitmapFactory.Options();
        // The mask is decoded as ALPHA_8 because DST_IN reads only its alpha.
        sharedOptions.inPreferredConfig = Bitmap.Config.ALPHA_8;
        sharedOptions.inScaled = true;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inPreferredConfig = Bitmap.Config.RGB_565;
        opts.inScaled = true;
        Bitmap mnt = BitmapLoader.load(this, buttonImage, opts);
        Bitmap output = Bitmap.createBitmap(mnt.getWidth(), mnt.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        final Paint paint = new Paint();
        paint.setFilterBitmap(false);
        Bitmap mask = BitmapLoader.load(this, R.drawable.color_button_bg, sharedOptions);
        canvas.drawColor(color);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        canvas.drawBitmap(mask, 0, 0, paint);
        paint.setXfermode(null);
        // Both loaded bitmaps are recycled once they are drawn. Only the output is returned, and
        // the caller holds it.
        mask.recycle();
        canvas.drawBitmap(mnt, 0, 0, paint);
        mnt.recycle();
        return output;
    }

    /**
     * Saves the index and then repaints straight away, so the change shows without restarting the
     * activity.
     */
    public final void setPaletteColor(int colorId) {
        PreferenceHelper.saveColor(this, colorId);
        int colorValue = getPaletteColor(colorId);
        ColorShapeDrawable background = new ColorShapeDrawable(new RectShape(), colorValue);
        getWindow().setBackgroundDrawable(background);
        applyColorTheme();
    }

    @Override
    public final void onCloseRequested() {
        finish();
    }

    @Override
    public final void onCancelRequested() {
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including right after onCreate, so the background matches the
        // saved color even when no button has been pressed.
        int bgColor = getSavedPaletteColor(this);
        ColorShapeDrawable background = new ColorShapeDrawable(new RectShape(), bgColor);
        getWindow().setBackgroundDrawable(background);
    }
}
