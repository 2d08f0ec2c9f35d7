/*
 * Edits a player's avatar, stored as a ten-digit code of five two-digit part indices, and draws
 * it. onCreate lays out five rows sized from the roll image, each with left and right arrows
 * around a part preview. It reads the player's code into the five index fields and, for players
 * allowed premium, wires the arrows to the static previous and next helpers. Each helper wraps its
 * index, refreshes the part preview, then rebuilds the whole avatar from getAvatarCode by stacking
 * the five part bitmaps. Players without premium see a PremiumDialog whose close and cancel end
 * the activity.
 */
package se.brisatra.quizkampen;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

import se.brisatra.quizkampen.data.DatabaseHelper;
import se.brisatra.quizkampen.de.premium.R;
import se.brisatra.quizkampen.model.PreferenceHelper;
import se.brisatra.quizkampen.model.User;
import se.brisatra.quizkampen.views.DialogListener;
import se.brisatra.quizkampen.views.GenericButton;
import se.brisatra.quizkampen.views.PremiumDialog;
import se.brisatra.util.BitmapLoader;

public class CreateAvatarActivity extends BaseActivity implements DialogListener {

    DatabaseHelper dataHelper;
    User player;

    Activity hostActivity;
    private boolean premium;
    /**
     * The indices of the five parts, in code order, are the working copy of the avatar while it is
     * being edited.
     */
    int avatarPart0Index;
    int avatarPart1Index;
    int avatarPart2Index;
    int avatarPart3Index;
    int avatarPart4Index;

    /**
     * The highest index for part 4. Both wrap points of part 4 use it, so that part cycles through
     * 0 to 23.
     */
    int accessoryMaxIndex = 23;
    ImageView avatarImage;
    ImageView partView0;
    ImageView partView1;
    ImageView partView2;
    ImageView partView3;
    ImageView partView4;

    /**
     * One slot per row, in the same order as part numbers 0 to 4.
     */
    private ArrayList<AvatarPartSlot> partSlots;

    /**
     * Writes the held player record back through the database helper.
     */
    static void saveAvatar(CreateAvatarActivity activity) {
        activity.dataHelper.updatePlayer(activity.player);
    }

    /**
     * Part 0 cycles through 0 to 3, so stepping back from 0 wraps to 3. In every helper,
     * showAvatarPart runs before getAvatarCode because it may reset the index to 0 when no
     * drawable exists, and the rebuilt avatar must use that value.
     */
    static void previousPart0(CreateAvatarActivity activity) {
        activity.avatarPart0Index--;
        if (activity.avatarPart0Index == -1) {
            activity.avatarPart0Index = 3;
        }
        activity.showAvatarPart(0, activity.avatarPart0Index, activity.partView0);
        showAvatarFromCode(activity, activity.avatarImage, activity.getAvatarCode());
    }

    /**
     * Part 1 cycles through 0 to 19.
     */
    static void previousPart1(CreateAvatarActivity activity) {
        activity.avatarPart1Index--;
        if (activity.avatarPart1Index == -1) {
            activity.avatarPart1Index = 19;
        }
        activity.showAvatarPart(1, activity.avatarPart1Index, activity.partView1);
        showAvatarFromCode(activity, activity.avatarImage, activity.getAvatarCode());
    }

    /**
     * Part 2 cycles through 0 to 32.
     */
    static void previousPart2(CreateAvatarActivity activity) {
        activity.avatarPart2Index--;
        if (activity.avatarPart2Index == -1) {
            activity.avatarPart2Index = 32;
        }
        activity.showAvatarPart(2, activity.avatarPart2Index, activity.partView2);
        showAvatarFromCode(activity, activity.avatarImage, activity.getAvatarCode());
    }

    /**
     * Part 3 cycles through 0 to 93.
     */
    static void previousPart3(CreateAvatarActivity activity) {
        activity.avatarPart3Index--;
        if (activity.avatarPart3Index == -1) {
            activity.avatarPart3Index = 93;
        }
        activity.showAvatarPart(3, activity.avatarPart3Index, activity.partView3);
        showAvatarFromCode(activity, activity.avatarImage, activity.getAvatarCode());
    }

    /**
     * The locked index is skipped before the wrap check. For a player without premium, stepping
     * back from 13 goes to 12 and then to 11; from 0 the index becomes -1 and wraps to 23.
     */
    static void previousPart4(CreateAvatarActivity activity) {
        activity.avatarPart4Index--;
        activity.avatarPart4Index = activity.skipLockedIndex(activity.avatarPart4Index, false);
        if (activity.avatarPart4Index == -1) {
            activity.avatarPart4Index = activity.accessoryMaxIndex;
        }
        activity.showAvatarPart(4, activity.avatarPart4Index, activity.partView4);
        showAvatarFromCode(activity, activity.avatarImage, activity.getAvatarCode());
    }

    static void nextPart0(CreateAvatarActivity activity) {
        activity.avatarPart0Index++;
        if (activity.avatarPart0Index == 4) {
            activity.avatarPart0Index = 0;
        }
        activity.showAvatarPart(0, activity.avatarPart0Index, activity.partView0);
        showAvatarFromCode(activity, activity.avatarImage, activity.getAvatarCode());
    }

    static void nextPart1(CreateAvatarActivity activity) {
        activity.avatarPart1Index++;
        if (activity.avatarPart1Index == 20) {
            activity.avatarPart1Index = 0;
        }
        activity.showAvatarPart(1, activity.avatarPart1Index, activity.partView1);
        showAvatarFromCode(activity, activity.avatarImage, activity.getAvatarCode());
    }

    static void nextPart2(CreateAvatarActivity activity) {
        activity.avatarPart2Index++;
        if (activity.avatarPart2Index == 33) {
            activity.avatarPart2Index = 0;
        }
        activity.showAvatarPart(2, activity.avatarPart2Index, activity.partView2);
        showAvatarFromCode(activity, activity.avatarImage, activity.getAvatarCode());
    }

    static void nextPart3(CreateAvatarActivity activity) {
        activity.avatarPart3Index++;
        if (activity.avatarPart3Index == 94) {
            activity.avatarPart3Index = 0;
        }
        activity.showAvatarPart(3, activity.avatarPart3Index, activity.partView3);
        showAvatarFromCode(activity, activity.avatarImage, activity.getAvatarCode());
    }

    /**
     * Passing true steps forward past the locked index. For a player without premium, 11 becomes
     * 12 and then 13; from 23 the value 24 wraps to 0.
     */
    static void nextPart4(CreateAvatarActivity activity) {
        activity.avatarPart4Index++;
        activity.avatarPart4Index = activity.skipLockedIndex(activity.avatarPart4Index, true);
        if (activity.avatarPart4Index == activity.accessoryMaxIndex + 1) {
            activity.avatarPart4Index = 0;
        }
        activity.showAvatarPart(4, activity.avatarPart4Index, activity.partView4);
        showAvatarFromCode(activity, activity.avatarImage, activity.getAvatarCode());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.avatar_creation);
        LinearLayout avatarTable = (LinearLayout) findViewById(R.id.avatarTable);
        setupToolbar();
        // The roll image is 0.45 of screenScale wide, and its height follows the aspect ratio of
        // avatar_roll_xhdpi.
        float imageWidth = 0.45f * screenScale;
        float imgaeHeight = imageWidth / BitmapLoader.getAspectRatio(this, R.drawable.avatar_roll_xhdpi);
        // Row heights as fractions of the roll height. Together with the top and bottom margins
        // below they add up to 1.0 (0.8748 + 0.0549 + 0.0703), so the rows fill the roll. For a
        // height of 1000 the rows are 171, 125, 149, 200 and 228 pixels after truncation.
        float[] ratios = {0.17142858f, 0.12527473f, 0.14945056f, 0.2f,
                0.22857143f};
        int yTop = (int) (0.054945055f * imgaeHeight);
        int yBottom = (int) (0.07032967f * imgaeHeight);
        // This insets the rows by about 12% of the image width on each side.
        int xLadder = (int) (0.12096774f * imageWidth);
        LinearLayout roll = new LinearLayout(this);
        roll.setOrientation(LinearLayout.VERTICAL);
        roll.setBackgroundResource(R.drawable.avatar_roll);
        LinearLayout partTable = new LinearLayout(this);
        partTable.setOrientation(LinearLayout.VERTICAL);

        partSlots = new ArrayList<AvatarPartSlot>();
        // Each row is a RelativeLayout with the left arrow at the left edge, the part preview in
        // the centre and the right arrow at the right edge, all vertically centred.
        for (float ratio : ratios) {
            RelativeLayout avatarPart = new RelativeLayout(this);
            ImageView lBtn = new ImageView(this);
            lBtn.setImageResource(R.drawable.avatar_button_left_selector);
            ImageView rBtn = new ImageView(this);
            rBtn.setImageResource(R.drawable.avatar_button_right_selector);
            ImageView partView = new ImageView(this);
            partView.setImageResource(R.drawable.avatar_0_0);
            LayoutParams layoutLeft = new LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            layoutLeft.addRule(RelativeLayout.ALIGN_PARENT_LEFT,
                    RelativeLayout.TRUE);
            layoutLeft.addRule(RelativeLayout.CENTER_VERTICAL,
                    RelativeLayout.TRUE);

            LayoutParams layoutRight = new LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            layoutRight.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,
                    RelativeLayout.TRUE);
            layoutRight.addRule(RelativeLayout.CENTER_VERTICAL,
                    RelativeLayout.TRUE);

            LayoutParams layoutCenter = new LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            layoutCenter.addRule(RelativeLayout.CENTER_IN_PARENT,
                    RelativeLayout.TRUE);

            avatarPart.addView(lBtn, layoutLeft);
            avatarPart.addView(partView, layoutCenter);
            avatarPart.addView(rBtn, layoutRight);

            // The position of a slot in the list is the part number used everywhere below, so rows
            // must be added in this order.
            AvatarPartSlot slot = new AvatarPartSlot(this, lBtn, rBtn, partView);
            partSlots.add(slot);

            partTable.addView(avatarPart, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, (int) (ratio
                    * imgaeHeight)));
        }
        LinearLayout.LayoutParams params_avatarTable = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params_avatarTable.setMargins(xLadder, yTop, xLadder, yBottom);
        roll.addView(partTable, params_avatarTable);
        BitmapLoader.unload(this, R.drawable.avatar_roll);
        avatarTable.addView(roll, new LinearLayout.LayoutParams(
                (int) imageWidth, (int) imgaeHeight));

        hostActivity = this;
        dataHelper = new DatabaseHelper(this);
        long playerId = getIntent().getExtras().getLong(DatabaseHelper.EXTRA_ID);
        player = dataHelper.getPlayer(playerId);

        // premium only affects the locked index in skipLockedIndex. The arrows themselves are
        // gated by PreferenceHelper.canUsePremium further down.
        if (player.isPremium())
            premium = true;

        GenericButton saveAvatarBtn = (GenericButton) findViewById(R.id.saveAvatarButton);
        saveAvatarBtn.setOnClickListener(new SaveAvatarListener(this));
        ImageView buttonPart0Left = partSlots.get(0).getLeftButton();
        ImageView buttonPart0Right = partSlots.get(0).getRightButton();
        ImageView buttonPart1Left = partSlots.get(1).getLeftButton();
        ImageView buttonPart1Right = partSlots.get(1).getRightButton();
        ImageView buttonPart2Left = partSlots.get(2).getLeftButton();
        ImageView buttonPart2Right = partSlots.get(2).getRightButton();
        ImageView buttonPart3Left = partSlots.get(3).getLeftButton();
        ImageView buttonPart3Right = partSlots.get(3).getRightButton();
        ImageView buttonPart4Left = partSlots.get(4).getLeftButton();
        ImageView buttonPart4Right = partSlots.get(4).getRightButton();

        avatarImage = (ImageView) findViewById(R.id.imageAvatar);
        partView0 = partSlots.get(0).getPartView();
        partView1 = partSlots.get(1).getPartView();
        partView2 = partSlots.get(2).getPartView();
        partView3 = partSlots.get(3).getPartView();
        partView4 = partSlots.get(4).getPartView();

        // A player without an avatar starts with all ten digits set to zero, and that code is also
        // stored on the player object.
        if (player.getAvatar() == null) {
            player.setAvatar("0000000000");
            showAvatarFromCode(this, avatarImage, "0000000000");
        } else {
            showAvatarFromCode(this, avatarImage, player.getAvatar());
        }

        // Splits the code into pairs, where part i reads characters 2i and 2i+1; "0307124500"
        // gives 3, 7, 12, 45 and 0. Each showAvatarPart call may reset its index to 0 if the
        // drawable is missing.
        for (int i = 0; i < 5; i++) {
            int avatarPart = Integer.parseInt(player.getAvatar().substring(
                    i << 1, (i << 1) + 2));
            switch (i) {
                case 0:
                    avatarPart0Index = avatarPart;
                    showAvatarPart(0, avatarPart0Index, partView0);
                    break;
                case 1:
                    avatarPart1Index = avatarPart;
                    showAvatarPart(1, avatarPart1Index, partView1);
                    break;
                case 2:
                    avatarPart2Index = avatarPart;
                    showAvatarPart(2, avatarPart2Index, partView2);
                    break;
                case 3:
                    avatarPart3Index = avatarPart;
                    showAvatarPart(3, avatarPart3Index, partView3);
                    break;
                case 4:
                    avatarPart4Index = avatarPart;
                    showAvatarPart(4, avatarPart4Index, partView4);
                    break;
                default:
                    break;
            }
        }

        // Without premium the arrows get no listeners and only the dialog appears.
        if (PreferenceHelper.canUsePremium(CreateAvatarActivity.this, player)) {
            buttonPart0Left.setOnClickListener(new DecrementPart0Listener(this));
            buttonPart1Left.setOnClickListener(new DecrementPart1Listener(this));
            buttonPart2Left.setOnClickListener(new DecrementPart2Listener(this));
            buttonPart3Left.setOnClickListener(new DecrementPart3Listener(this));
            buttonPart4Left.setOnClickListener(new DecrementPart4Listener(this));
            buttonPart0Right.setOnClickListener(new IncrementPart0Listener(this));
            buttonPart1Right.setOnClickListener(new IncrementPart1Listener(this));
            buttonPart2Right.setOnClickListener(new IncrementPart2Listener(this));
            buttonPart3Right.setOnClickListener(new IncrementPart3Listener(this));
            buttonPart4Right.setOnClickListener(new IncrementPart4Listener(this));
        } else {
            String title = getString(R.string.menu_avatar);
            String message = getString(R.string.premium_avatar_mess);
            (new PremiumDialog(this, CreateAvatarActivity.this, title, message)).show();
        }
    }

    // Index 12 is only available to premium players; others step over it.
    final int skipLockedIndex(int index, boolean reverse) {
        // A locked index is moved one step in the direction of travel: a true reverse flag steps
        // up to 13, and false steps down to 11. One step is enough because 11 and 13 are never
        // locked.
        if (index == 12 && !premium) {
            if (reverse) {
                index++;
            } else {
                index--;
            }
        }
        return index;
    }

    /**
     * Formats each index with at least two English digits, so indices 3, 7, 12, 45 and 0 give
     * "0307124500". Every part range stays below 100, which keeps each field exactly two
     * characters wide, as showAvatarFromCode expects.
     */
    final String getAvatarCode() {
        NumberFormat nf = NumberFormat.getInstance(Locale.ENGLISH);
        nf.setMinimumIntegerDigits(2);
        String wholeCode = nf.format(avatarPart0Index)
                + nf.format(avatarPart1Index) + nf.format(avatarPart2Index)
                + nf.format(avatarPart3Index) + nf.format(avatarPart4Index);
        return wholeCode;
    }

    /**
     * Builds the avatar from a ten-digit code. Part 0 becomes the base, and parts 1 to 4 are drawn
     * over it at the origin in that order, so later parts cover earlier ones. A code shorter than
     * ten characters, or one containing non-digits, makes substring or parseInt throw.
     */
    private static void showAvatarFromCode(Context context, ImageView avatarImage,
                                           String avatarCode) {
        String avatarPartCode = "";
        int avatarPartIndex = 0;
        Canvas canvas = new Canvas();
        Bitmap btx = null;

        for (int i = 0; i < 5; i++) {
            avatarPartCode = avatarCode.substring(i << 1, (i << 1) + 2);
            avatarPartIndex = Integer.parseInt(avatarPartCode);
            if (i == 0) {
                btx = loadAvatarPart(context, i, avatarPartIndex);
                // The loaded base is copied to a mutable ARGB_8888 bitmap because a Canvas can
                // only draw into a mutable bitmap.
                btx = btx.copy(Bitmap.Config.ARGB_8888, true);
                canvas = new Canvas(btx);
            } else {
                final Paint paint = new Paint();
                paint.setFilterBitmap(false);
                Bitmap part = loadAvatarPart(context, i, avatarPartIndex);
                // A part that fails to load is skipped, and the remaining parts still draw.
                if (part != null)
                    canvas.drawBitmap(part, 0, 0, paint);
            }
            // The view is updated after each layer, so it ends up showing the finished bitmap.
            avatarImage.setImageBitmap(btx);
        }
    }

    /**
     * Resolves the drawable avatar_<part>_<index> by name. getIdentifier returns 0 when that
     * drawable does not exist, and the part's index-0 drawable is used instead. Unlike
     * showAvatarPart, this changes no index field.
     */
    private static Bitmap loadAvatarPart(Context context, int part, int index) {
        String id = "avatar_" + part + "_" + index;
        int resId = context.getResources().getIdentifier(id, "drawable", context.getPackageName());
        if (resId == 0) {
            id = "avatar_" + part + "_0";
            resId = context.getResources().getIdentifier(id, "drawable", context.getPackageName());
        }
        return BitmapLoader.load(context, resId, null);
    }

    /**
     * Uses the same lookup as loadAvatarPart, but a missing drawable also resets that part's index
     * field to 0, so the preview, the index and the next code stay in step. For example, a part 3
     * index with no matching drawable shows avatar_3_0 and becomes 0.
     */
    private void showAvatarPart(int part, int index, ImageView partView) {
        String id = "avatar_" + part + "_" + index;
        int resId = getResources().getIdentifier(id, "drawable", getPackageName());
        if (resId == 0) {
            id = "avatar_" + part + "_0";
            resId = getResources().getIdentifier(id, "drawable", getPackageName());
            switch (part) {
                case 0:
                    avatarPart0Index = 0;
                    break;
                case 1:
                    avatarPart1Index = 0;
                    break;
                case 2:
                    avatarPart2Index = 0;
                    break;
                case 3:
                    avatarPart3Index = 0;
                    break;
                case 4:
                    avatarPart4Index = 0;
                    break;
            }
        }
        Bitmap bitmap = BitmapLoader.load(this, resId, null);
        partView.setImageDrawable(new BitmapDrawable(getResources(), bitmap));
    }

    @Override
    protected void onDestroy() {
        // The helper is closed here, so no database call may follow once the activity is
        // destroyed.
        super.onDestroy();
        dataHelper.close();
    }

    @Override
    public final void onCloseRequested() {
        finish();
    }

    @Override
    public final void onCancelRequested() {
        finish();
    }
}
