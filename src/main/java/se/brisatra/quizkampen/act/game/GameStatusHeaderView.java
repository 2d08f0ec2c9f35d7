/*
 * Builds the scoreboard header for a game: a full-height avatar column at each side and a bold,
 * auto-fitting score box centered between them. Each column holds a centered avatar with the
 * player's name along its bottom edge. The constructor adds the avatars first and the score last,
 * so the score is drawn on top of the columns in this FrameLayout. The local user's column is
 * always added, while the opponent's column, with an optional gift button above the name, needs a
 * game. Name and score text share the same dark-text option, and with one product constant a tap
 * on an avatar column opens a user-details dialog.
 */
package se.brisatra.quizkampen.act.game;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Locale;

import se.brisatra.quizkampen.act.base.QkActivity;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.dialogs.custom.CustomDialog;
import se.brisatra.quizkampen.helpers.DpHelper;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.helpers.ProductHelper;
import se.brisatra.quizkampen.modelinterfaces.Game;
import se.brisatra.quizkampen.models.User;
import se.brisatra.quizkampen.views.FeoAutoFitTextView2;
import se.brisatra.quizkampen.views.GiftPremiumButton;

public class GameStatusHeaderView extends FrameLayout {
    /**
     * View ids for the name and avatar inside one avatar holder; the gift button's ABOVE rule
     * finds the name through NAME_ID. Both holders reuse these ids, which works because
     * RelativeLayout rules resolve only among siblings of the same holder.
     */
    private static final int NAME_ID = 65;
    private static final int AVATAR_ID = 66;
    /**
     * Share of the header width given to each avatar column. Two columns take 70%, which leaves
     * the middle 30% for the score; with headerWidth 1000 each column is 350 px wide.
     */
    private static final float AVATAR_TEXT_WIDTH_RATIO = 0.35f;

    private int headerWidth;
    private int headerHeight;

    private User user;
    private Game game;
    /**
     * Applies to both the score and the name labels: a fixed dark color with a white drop shadow.
     */
    private final boolean isUseDarkTextEverywhere;

    public GameStatusHeaderView(Context context, int headerWidth, int headerHeight, Game game, User user, boolean isUseDarkTextEverywhere) {
        super(context);

        this.headerWidth = headerWidth;
        this.headerHeight = headerHeight;
        this.user = user;
        this.game = game;
        this.isUseDarkTextEverywhere = isUseDarkTextEverywhere;

        addAvatars(context);
        addScore(context);

    }

    private void addAvatars(Context context) {

        // The column width is truncated to whole pixels, for example 0.35 * 1001 = 350.35 becomes
        // 350.
        int avatarsPadding = (int) (AVATAR_TEXT_WIDTH_RATIO * headerWidth);

        LayoutParams params = new LayoutParams(avatarsPadding, LayoutParams.MATCH_PARENT);
        // START and END gravity let the user's column follow the layout direction and sit opposite
        // the opponent's.
        params.gravity = Gravity.BOTTOM | Gravity.START;
        addView(createAvatarView(context, user, true), params);


        if (game != null) {
            final User opponent = game.getOpponent();
            RelativeLayout avatar = createAvatarView(context, opponent, false);

            params = new LayoutParams(avatarsPadding, LayoutParams.MATCH_PARENT);
            params.gravity = Gravity.BOTTOM | Gravity.END;
            addView(avatar, params);

            // The gift button is only added for a human opponent whose showGift is true, and only
            // when ProductHelper.isFulmium returns false for this context.
            if (!opponent.isNotHuman() && (opponent.showGift() && !ProductHelper.isFulmium(getContext()))) {
                final int avatarSizeDims = FeoGraphicsHelper.getStyledAttributePixelSize(context, R.attr.avatar_size);
                // The gift is 45% of the avatar size and sits at the holder's right edge, pushed
                // left by one avatar size plus half a gift. With a 100 px avatar, the gift is 45
                // px and the right margin is 100 + 22 = 122 px.
                final int giftSize = (int) (0.45 * (float) avatarSizeDims);
                final int distFromAvatar = avatarSizeDims + (giftSize / 2);
                final GiftPremiumButton giftPremiumView = getGiftPremiumView(context, opponent);
                giftPremiumView.setPadding(0,0,0,0);
                RelativeLayout.LayoutParams giftParams = new RelativeLayout.LayoutParams(giftSize, giftSize);
                giftParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                giftParams.addRule(RelativeLayout.ABOVE, NAME_ID);
                giftParams.setMargins(0, 0, distFromAvatar, 0);

                // The listener casts the view's context to QkActivity, so this header must live
                // inside one. It hands the IAP helper the button, the opponent and a fixed source
                // label.
                giftPremiumView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((QkActivity)getContext()).getQkIapHelper().doGiftPremiumAction(giftPremiumView, opponent, "scoreboard");
                    }
                });

                avatar.addView(giftPremiumView, giftParams);
            }
        }

    }

    /**
     * Reads both scores from game without a null check, so constructing the header requires a
     * non-null game even though addAvatars tolerates null.
     */
    private void addScore(Context context) {
        final int myScore = game.getMyScore();
        final int opponentScore = game.getOpponentScore();

        /*
            In RTL the scores are swapped and the view is forced to LTR layout and text
            direction, so each score ends up on the side of its player's avatar.
            The surrounding spaces pad the text.
         */
        String scoreText = FeoGraphicsHelper.isRTL(context) ? " " + opponentScore + " - " + myScore + " " : " " + myScore + " - " + opponentScore + " ";
        // The avatar size also sizes the score box, which is 1.8 avatars wide and one avatar tall;
        // a 100 px avatar gives a 180 x 100 px box.
        int pixels = FeoGraphicsHelper.getStyledAttributePixelSize(context, R.attr.avatar_size);

        FeoAutoFitTextView2 textView = new FeoAutoFitTextView2(context);

        // The layout and text direction APIs only exist from API 17, so on older RTL devices the
        // swapped score keeps the platform's default direction.
        if (FeoGraphicsHelper.isRTL(context) && Build.VERSION.SDK_INT >= 17) {
            textView.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            textView.setTextDirection(View.TEXT_DIRECTION_LTR);
        }

        textView.setText(scoreText);
        textView.setSingleLine();

        int textSizePixels = FeoGraphicsHelper.getStyledAttributePixelSize(getContext(), R.attr.font_size_huge);
        textView.setTypeface(FeoGraphicsHelper.getBoldFont(context));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePixels);
        // The auto-fit text is capped at 30% of the header height; a 200 px header allows text up
        // to 60 px.
        textView.setMaxSize((int)(headerHeight * 0.30));
        textView.setGravity(Gravity.CENTER);

        FeoGraphicsHelper.addMiguelStyle1(textView);

        if(isUseDarkTextEverywhere) {
            textView.setTextColor(ContextCompat.getColor(context, R.color.game_finished_dialog_dark_text));
            float dip1 = DpHelper.dipsToFloatPixels(1.0f, textView.getContext());
            float dip08 = DpHelper.dipsToFloatPixels(0.8f, textView.getContext());
            // Adds a white shadow with a 1 dp radius, offset 0.8 dp right and 1 dp down, so the
            // dark text stays readable.
            textView.setShadowLayer(dip1, dip08, dip1, Color.WHITE);
        }

        LayoutParams params = new LayoutParams((int) (1.8f * pixels), pixels);
        params.gravity = Gravity.CENTER;

        addView(textView, params);
    }

    /**
     * The me flag picks the AvatarView constructor; only the opponent's avatar also receives the
     * game.
     */
    private RelativeLayout createAvatarView(Context context, User user, boolean me) {

        RelativeLayout avatarHolder = new RelativeLayout(context);

        /* Add avatar */
        int pixels = FeoGraphicsHelper.getStyledAttributePixelSize(context, R.attr.avatar_size);
        RelativeLayout.LayoutParams avatarParams = new RelativeLayout.LayoutParams(pixels, pixels);
        avatarParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        AvatarView avatar;
        if(me) {
            avatar = new AvatarView(context, user);
        } else {
            avatar = new AvatarView(context, user, game);
        }
        avatar.setId(AVATAR_ID);
        avatarHolder.addView(avatar, avatarParams);

        /* Add name */
        RelativeLayout.LayoutParams nameParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        nameParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        nameParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        String text = user.getName();

        TextView textView = new TextView(context);
        textView.setTypeface(FeoGraphicsHelper.getBoldFont(context));
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setText(text);
        textView.setSingleLine(true);
        int textSizePixels = FeoGraphicsHelper.getStyledAttributePixelSize(context, R.attr.font_size_medium);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePixels);
        textView.setGravity(Gravity.CENTER);

        FeoGraphicsHelper.addMiguelStyle1(textView);

        if(isUseDarkTextEverywhere) {
            textView.setTextColor(ContextCompat.getColor(context, R.color.game_finished_dialog_dark_text));
            float dip1 = DpHelper.dipsToFloatPixels(1.0f, textView.getContext());
            float dip08 = DpHelper.dipsToFloatPixels(0.8f, textView.getContext());
            textView.setShadowLayer(dip1, dip08, dip1, Color.WHITE);
        }

        textView.setId(NAME_ID);

        avatarHolder.addView(textView, nameParams);

        // Only for this one product does tapping an avatar column open a cancelable user-details
        // dialog, which holds an add-friend layout for that user.
        if (ProductHelper.getProduct(context) == ProductHelper.PRODUCT_QUIZKAMPEN_ENTERPRISE) {
            avatarHolder.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    final AddFriendLinearLayout addFriendLinearLayout = new AddFriendLinearLayout(context, user);
                    // The title is uppercased with the English locale, so the case mapping does
                    // not depend on the device locale.
                    final CustomDialog addFriendCustomDialog = new CustomDialog.Builder(context)
                            .withTitle(context.getText(R.string.user_details).toString().toUpperCase(Locale.ENGLISH))
                            .withBody(addFriendLinearLayout)
                            .setCancelable(true)
                            .build();

                    // The dialog closes itself once the add-friend layout reports that its button
                    // action has finished.
                    addFriendLinearLayout.setOnActionFinishListener(new AddFriendLinearLayout.ActionFinishListener() {
                        @Override
                        public void addFriendButtonActionFinish() {
                            addFriendCustomDialog.dismiss(false);
                        }
                    });

                    addFriendCustomDialog.show();
                }
            });
        }

        return avatarHolder;
    }


    /**
     * Public and static, so the gift button can also be built outside this header. The image is
     * fit-centered on a fully transparent background, and the button is bound to the given
     * opponent.
     */
    public static GiftPremiumButton getGiftPremiumView(Context context, User opponent) {
        GiftPremiumButton giftPremiumView = new GiftPremiumButton(context);
        giftPremiumView.setImageResource(R.drawable.gift_premium_present);
        giftPremiumView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        giftPremiumView.setBackgroundColor(Color.parseColor("#00000000"));
        giftPremiumView.setUser(opponent);
        return giftPremiumView;
    }
}
