package se.brisatra.quizkampen.act.settings;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.text.NumberFormat;
import java.util.Locale;
import java.util.Random;

import org.json.JSONObject;

import se.brisatra.quizkampen.act.base.QkBackgroundActivity;
import se.brisatra.quizkampen.act.login.MainActivity;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.callback.QkErrorAgnosticCallback;
import se.brisatra.quizkampen.connection.client.QkApiWrapper;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.dialogs.BuyPremiumDialog;
import se.brisatra.quizkampen.dialogs.BuyPremiumDialogListener;
import se.brisatra.quizkampen.dialogs.custom.CustomDialog;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.helpers.ProductHelper;
import se.brisatra.quizkampen.helpers.QkLanguageHelper;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.models.User;
import se.brisatra.quizkampen.views.AutoFitButton;

public class CreateAvatarActivity extends QkBackgroundActivity implements BuyPremiumDialogListener {
    /**
     * The extra must be present in every launching intent, because onBackPressed reads it without
     * a default.
     */
    public static final String KEY_IS_IN_WELCOME_FLOW = CreateAvatarActivity.class.getCanonicalName() + ".IS_IN_LOGIN_FLOW";
    private User user;
    /**
     * Highest section index per row, inclusive, so row i offers avatarMax[i] + 1 sections before
     * hidden ones are removed. The five rows must match the five two-digit fields of the avatar
     * code.
     */
    private int[] avatarMax = new int[5];
    private DatabaseHandler dbHandler;
    private boolean showDiceEyes;
    private boolean showCrown;
    private ImageView imageAvatar;
    private ViewPager[] avatarRows = new ViewPager[5];
    private Activity activity;
    private ImagePagerAdapter[] avatarRowsAdapter = new ImagePagerAdapter[5];
    private String currentAvatarCode;

    private View createAvatarTable(Context ctx, float width, float height) {
        // One ratio per row; its length must match avatarMax. The five ratios (0.8747) plus the
        // top and bottom margins (0.0549 + 0.0703) add up to 1.0 of the frame height.
        float[] heightRatios = {0.17142858f, 0.12527473f, 0.14945056f, 0.2f, 0.22857143f};

        int marginTop = (int) (0.054945055f * height);  // maybe make dynamic
        int marginBottom = (int) (0.07032967f * height);  // maybe make dynamic
        int marginSides = (int) (0.12096774f * width);  // maybe make dynamic

        // Main outer layout holding the rows
        LinearLayout layer = new LinearLayout(ctx);
        layer.setOrientation(LinearLayout.VERTICAL);
        layer.setBackgroundDrawable(FeoGraphicsHelper.getMaskDrawable(this, R.drawable.avatar_roll_alpha, R.drawable.avatar_roll, getBackgroundColorInt(this)));

        // Rows layout holding the rows
        LinearLayout rowsLayer = new LinearLayout(ctx);
        rowsLayer.setOrientation(LinearLayout.VERTICAL);

        // Add the five rows
        for (int i = 0; i < avatarMax.length; i++) {
            int rowHeight = (int) (heightRatios[i] * height);
            avatarRows[i] = new ViewPager(ctx);
            avatarRowsAdapter[i] = new ImagePagerAdapter(i);
            avatarRows[i].setAdapter(avatarRowsAdapter[i]);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, rowHeight);
            rowsLayer.addView(avatarRows[i], params);
        }

        LinearLayout.LayoutParams rowsLayerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rowsLayerParams.setMargins(marginSides, marginTop, marginSides, marginBottom);
        layer.addView(rowsLayer, rowsLayerParams);

        return layer;
    }

    /**
     * Resources are named avatar_<row>_<section>. A missing section falls back to section 0 of the
     * same row.
     */
    private static Bitmap generateAvatarTypeBitmap(Context ctx, int avatarTypeIndex, int pageIndex) {
        String drawableCode = "avatar_" + avatarTypeIndex + "_" + pageIndex;
        int resId = ctx.getResources().getIdentifier(drawableCode, "drawable", ctx.getPackageName());
        if (resId == 0) {  // failsafe for missing avatar section
            drawableCode = "avatar_" + avatarTypeIndex + "_0";
            resId = ctx.getResources().getIdentifier(drawableCode, "drawable", ctx.getPackageName());
        }
        return FeoGraphicsHelper.decodeResource(ctx, resId);
    }

    /**
     * The code holds five two-digit fields, one per row. For example, "0312000501" gives rows 0..4
     * sections 3, 12, 0, 5 and 1. Row 0 is the base layer, and later rows are painted over it in
     * order.
     */
    private static void generateAvatarBitmap(Context ctx, ImageView imageAvatar, String code) {
        Bitmap buffer = null;
        Canvas bufferCanvas = new Canvas();

        // Loop through avatar sections and paint onto canvas
        for (int i = 0; i < 5; i++) {
            int chosenSection = Integer.parseInt(code.substring(i * 2, i * 2 + 2));
            if (i == 0) {
                buffer = generateAvatarTypeBitmap(ctx, i, chosenSection);
                // A Canvas needs a mutable bitmap, so the base is copied to a mutable ARGB_8888
                // bitmap before the other layers are drawn onto it.
                buffer = buffer.copy(Bitmap.Config.ARGB_8888, true);
                bufferCanvas = new Canvas(buffer);
            } else {
                Paint paint = new Paint();
                paint.setFilterBitmap(false);

                Bitmap sectionTmp = generateAvatarTypeBitmap(ctx, i, chosenSection);
                if (sectionTmp != null) {
                    // Every layer is drawn at the origin, so all section images are expected to
                    // share the base's size and alignment.
                    bufferCanvas.drawBitmap(sectionTmp, 0, 0, paint);
                }
            }
            imageAvatar.setImageBitmap(buffer);
        }
    }

    /**
     * Builds the code from each pager's current page, mapped back to the real section index. Two
     * minimum digits keep each field two characters wide. This holds only while every index stays
     * at or below 99, which avatarMax ensures.
     */
    private String generateAvatarCode() {
        // The English locale writes the code with ASCII digits, whatever the device's language.
        NumberFormat f = NumberFormat.getInstance(Locale.ENGLISH);
        f.setMinimumIntegerDigits(2);

        StringBuilder code = new StringBuilder();
        for (ViewPager vp : avatarRows) {
            int loc = vp.getCurrentItem();
            ImagePagerAdapter p = (ImagePagerAdapter)vp.getAdapter();
            code.append(f.format(p.filterIndex(loc)));
        }

        return code.toString();
    }

    private Drawable getAvatarDrawable(int avatarTypeIndex, int pageIndex) {
        String drawableCode = "avatar_" + avatarTypeIndex + "_" + pageIndex;
        int resId = this.getResources().getIdentifier(drawableCode, "drawable", this.getPackageName());
        if (resId == 0) {  // failsafe for missing avatar section
            drawableCode = "avatar_" + avatarTypeIndex + "_0";
            resId = this.getResources().getIdentifier(drawableCode, "drawable", this.getPackageName());
        }
        Bitmap b = FeoGraphicsHelper.decodeResource(this, resId);
        Drawable d = new BitmapDrawable(this.getResources(), b);

        return d;
    }

    /**
     * One adapter per row. Each page is a plain ImageView, and that view is also the page key (see
     * isViewFromObject).
     */
    private class ImagePagerAdapter extends PagerAdapter {
        public int avatarType;

        public ImagePagerAdapter(int avatarType) {
            this.avatarType = avatarType;
        }

        @Override
        public Object instantiateItem(ViewGroup collection, int position) {
            ImageView image = new ImageView(CreateAvatarActivity.this);
            image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            int p = filterIndex(position);
            Drawable d = getAvatarDrawable(avatarType, p);
            image.setImageDrawable(d);
            collection.addView(image, 0);
            return image;
        }

        @Override
        public void destroyItem(ViewGroup collection, int position, Object view) {
            collection.removeView((ImageView)view);
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            generateAvatarBitmap(CreateAvatarActivity.this, imageAvatar, generateAvatarCode());
        }

        /**
         * Maps a pager position to a section index and skips hidden sections. These are section 20
         * of row 1 without dice eyes, section 12 of row 4 without the crown, and sections 13..15
         * of row 4 in the Arabic version. For LTR, row 4 without the crown, position 12 gives 13.
         * If the version is also Arabic, that 13 becomes 16.
         */
        public int filterIndex(int p) {
            boolean isRTL = FeoGraphicsHelper.isRTL(CreateAvatarActivity.this);
            boolean isAR = QkLanguageHelper.isArabicVersion(CreateAvatarActivity.this);
            // RTL counts from the last section and subtracts one per hidden section so that
            // position 0 lands on the highest visible index. For row 1 with max 60 and no dice
            // eyes: position 0 gives 60, position 40 gives 19, and position 39 gives 21.
            if (isRTL) {
                p = avatarMax[avatarType] - p;
                if ((avatarType == 1 && !showDiceEyes) || (avatarType == 4 && !showCrown)) p--;
                if (avatarType == 4 && isAR) p -= 3;
                if (avatarType == 1 && !showDiceEyes && p >= 20) p++;
                if (avatarType == 4 && !showCrown && p >= 12) p++;
                if (avatarType == 4 && isAR && p >= 13) p += 3;
            } else {
                if (avatarType == 1 && !showDiceEyes && p >= 20) p++;
                if (avatarType == 4 && !showCrown && p >= 12) p++;
                if (avatarType == 4 && isAR && p >= 13) p += 3;
            }
            return p;
        }

        @Override
        public int getCount() {
            int m;
            boolean isAR = QkLanguageHelper.isArabicVersion(CreateAvatarActivity.this);
            m = avatarMax[avatarType] + 1;
            if (avatarType == 1 && !showDiceEyes) m--;
            if (avatarType == 4 && !showCrown) m--;
            if (avatarType == 4 && isAR) m -= 3;

            return m;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    /**
     * Picks a uniformly random visible page in each row with an animated scroll. The preview
     * follows through finishUpdate.
     */
    private void randomizeAvatar() {
        Random r = new Random();
        for (int i = 0; i < avatarRows.length; i++) {
            avatarRows[i].setCurrentItem(r.nextInt(avatarRowsAdapter[i].getCount()), true);
        }
    }

    private void saveUser() {
        dbHandler.saveUser(user);
    }

    @Override
    public void canceledDialog() {
        finish();
    }

    @Override
    public void openedGooglePlay() {
        finish();
    }

    /**
     * The welcome flow and an unchanged avatar both leave without prompting. Otherwise the user is
     * asked whether to save.
     */
    @Override
    public void onBackPressed() {
        if (getIntent().getExtras().getBoolean(KEY_IS_IN_WELCOME_FLOW)) {
            super.onBackPressed();
            return;
        }

        final String code = generateAvatarCode();

        if (code.equals(currentAvatarCode)) {
            super.onBackPressed();
            return;
        }

        new CustomDialog.Builder(this)
                .withTitle(R.string.settings_save_avatar)
                .withText(R.string.menu_want_save_avatar)
                .addButton(CustomDialog.Builder.ACTION_NEGATIVE, getString(R.string.general_dont_save), null, true, true)
                .addButton(CustomDialog.Builder.ACTION_POSITIVE, getString(R.string.general_save), new View.OnClickListener() {
                    @Override
                    public void onClick(@NonNull View v) {
                        user.setAvatarCode(code);
                        // The local code is updated at once so that this screen treats it as
                        // saved. The database copy is written only after the server accepts it.
                        currentAvatarCode = user.getAvatarCode();
                        QkApiWrapper.getInstance(activity)
                                .updateAvatarCode(code)
                                .enqueue(new QkErrorAgnosticCallback(activity) {
                                    @Override
                                    protected void onApiSuccess(JSONObject jsonObject) {
                                        saveUser();
                                    }
                                });
                    }
                }, true, true)
                .setDismissListener(new Runnable() {
                    // The screen closes whichever button dismisses the dialog.
                    @Override
                    public void run() {
                        supportFinishAfterTransition();
                    }
                })
                .build()
                .show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.avatar_creation);

        View stepIndicator = findViewById(R.id.welcome_step_indicator);
        if (stepIndicator != null) {
            stepIndicator.setVisibility(getIntent().getExtras().getBoolean(KEY_IS_IN_WELCOME_FLOW, false) ? View.VISIBLE : View.GONE);
        }

        activity = this;

        dbHandler = new DatabaseHandler(this);
        // The intent must carry the user id, and that user must exist in the database.
        final long id = getIntent().getExtras().getLong(DatabaseHandler.KEY_USER_ID);
        user = dbHandler.getUser(id);

        if (user.isQuestionContributor()) showCrown = true;
        if (user.isBoardGamePlayer()) showDiceEyes = true;

        if (QkLanguageHelper.isAsianVersion(this)) {
            String langCode = getString(R.string.lang_code);
            avatarMax[0] = 3;
            avatarMax[1] = 95;
            avatarMax[2] = 65;
            avatarMax[3] = 99;
            avatarMax[4] = 16;
            if (langCode.equals("idr")) avatarMax[4] = 17;
        } else {  // Default set
            avatarMax[0] = 3;
            avatarMax[1] = 60;
            avatarMax[2] = 32;
            avatarMax[3] = 93;
            avatarMax[4] = 23;
            String langCode = getString(R.string.lang_code);
            if (langCode.equals("in")) avatarMax[0] = 7;
            if (QkLanguageHelper.isArabicVersion(this)) avatarMax[3] = 95;
        }

        LinearLayout layout = (LinearLayout) findViewById(R.id.avatarTable);

        // The frame takes 45% of the screen width, and its height follows the aspect ratio of the
        // avatar_roll drawable.
        float frameWidth = screenWidth * 0.45f;
        float frameHeight = frameWidth / FeoGraphicsHelper.getAspectRatio(this, R.drawable.avatar_roll);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((int) frameWidth, (int) frameHeight);
        View avatarSelection = createAvatarTable(this, frameWidth, frameHeight);
        layout.addView(avatarSelection, layoutParams);

        AutoFitButton saveAvatarButton = (AutoFitButton) findViewById(R.id.saveAvatarButton);
        if (saveAvatarButton != null) {
            saveAvatarButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final String code = generateAvatarCode();
                    user.setAvatarCode(code);
                    currentAvatarCode = user.getAvatarCode();
                    QkApiWrapper.getInstance(activity)
                            .updateAvatarCode(code)
                            .enqueue(new QkErrorAgnosticCallback(activity) {
                                @Override
                                protected void onApiSuccess(JSONObject jsonObject) {
                                    saveUser();
                                    Bundle extras = getIntent().getExtras();
                                    if (extras.getBoolean(KEY_IS_IN_WELCOME_FLOW, false)) {
                                        supportFinishAfterTransition();
                                        MainActivity.GameTableLauncher.launchGameTableActivity(CreateAvatarActivity.this, id, true, false, true);
                                    }
                                }
                            });
                }
            });
        }
        if (ProductHelper.getProduct(this) == ProductHelper.PRODUCT_QUIZKAMPEN_ENTERPRISE) {
            if (saveAvatarButton != null) {
                saveAvatarButton.setText(R.string.welcome_flow_step_2_next);
            }
        }

        imageAvatar = (ImageView) findViewById(R.id.imageAvatar);
        if (imageAvatar != null) {
            imageAvatar.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            if (ProductHelper.getProduct(this) == ProductHelper.PRODUCT_QUIZKAMPEN_ENTERPRISE) {
                View randomizeAvatar = findViewById(R.id.randomize_avatar);
                if (randomizeAvatar != null) {
                    ViewGroup.LayoutParams lp = randomizeAvatar.getLayoutParams();
                    // The button is sized at 1.1/1.2 of the avatar's measured width, so a 120 px
                    // avatar gives a 110 px button. It is shifted right by the avatar's width,
                    // which requires the button's parent to be a RelativeLayout.
                    int size = (int) (((double)imageAvatar.getMeasuredWidth() / 1.2) * 1.1);
                    lp.width = lp.height = size;
                    ((RelativeLayout.LayoutParams) lp).leftMargin += imageAvatar.getMeasuredWidth();
                    randomizeAvatar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(@NonNull View v) {
                            randomizeAvatar();
                        }
                    });
                }
            } else {
                View randomizeAvatar = findViewById(R.id.randomize_avatar);
                if (randomizeAvatar != null) {
                    randomizeAvatar.setVisibility(View.GONE);
                }
            }
        }

        // A user without a code starts at section 0 of every row.
        if (user.getAvatarCode() == null) user.setAvatarCode("0000000000");
        currentAvatarCode = user.getAvatarCode();
        boolean isRTL = FeoGraphicsHelper.isRTL(this);
        boolean isAR = QkLanguageHelper.isArabicVersion(this);
        // Inverse of filterIndex: turns each stored section into a pager position. Out-of-range
        // sections fall back to 0. A section that is hidden for this user lands on a neighbouring
        // visible page, so saving from here replaces it.
        for (int i = 0; i < avatarRows.length; i++) {
            int c = Integer.parseInt(user.getAvatarCode().substring(i * 2, i * 2 + 2));
            if (c > avatarMax[i]) c = 0;
            if (isRTL) {
                c = avatarMax[i] - c;
                if (i == 1 && !showDiceEyes && c >= avatarMax[i] - 20) c--;
                if (i == 4 && !showCrown && c >= avatarMax[i] - 12) c--;
                if (i == 4 && isAR && c >= avatarMax[i] - 13) c -= 3;
            } else {
                if (i == 1 && !showDiceEyes && c >= 20) c--;
                if (i == 4 && !showCrown && c >= 12) c--;
                if (i == 4 && isAR && c >= 13) c -= 3;
            }
            avatarRows[i].setCurrentItem(c);
        }

        // Both outcomes of the premium prompt (cancel or opening Google Play) close this screen.
        if (!QkSettingsHelper.hasPremiumFeatures(this, user)) {
            String title = getString(R.string.menu_avatar);
            String message = getString(R.string.premium_avatar_mess);
            final BuyPremiumDialog dialog = new BuyPremiumDialog(this, this, title, message);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dialog.show();
                }
            });
        }

        // Runs after the stored code has been restored, so the welcome flow always starts from a
        // random avatar.
        if (getIntent().getExtras().getBoolean(KEY_IS_IN_WELCOME_FLOW, false)) {
            randomizeAvatar();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        dbHandler.close();
    }
}
