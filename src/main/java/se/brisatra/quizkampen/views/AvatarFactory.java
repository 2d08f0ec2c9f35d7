/*
 * Produces avatar images: a user with an avatar code gets a bitmap layered from five part images,
 * and a user without one gets a fixed placeholder. setAvatarForUser picks the image source in
 * order: a monthly quiz opponent avatar, a regular game opponent URL, a flag for the monthly-quiz
 * country entry, then getAvatarDrawable. It finally dims the view when selected. Layered bitmaps
 * are kept in a static map keyed by avatar code, so each code is composed once per process and the
 * same bitmap backs every drawable returned for it.
 */
package se.brisatra.quizkampen.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.nineoldandroids.view.ViewHelper;

import java.util.HashMap;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.modelinterfaces.Game;
import se.brisatra.quizkampen.models.QkGame;
import se.brisatra.quizkampen.models.User;
import se.brisatra.quizkampen.models.monthlyquiz.QkMonthlyQuiz;

public class AvatarFactory {

    public static final int EMTPY_INDEX = 99;
    /**
     * Never cleared or bounded, so an entry lives as long as the class is loaded.
     */
    private static final HashMap<String, Bitmap> avatarBitmapCache = new HashMap<>();

    private static BitmapDrawable generateAvatarBitmap(Context context, User user) {
        Canvas combineCanvas = null;
        Bitmap avatarBitmap = avatarBitmapCache.get(user.getAvatarCode());
        if(avatarBitmap == null) {
            Bitmap tmpBitmap;
            int emotionIdentifierInt;
            for(int i = 0; i < 5; i++) {
                // The code is read as five two-digit numbers, part i using characters 2i and 2i+1,
                // so 0104020503 asks for avatar_0_1, avatar_1_4, avatar_2_2, avatar_3_5 and
                // avatar_4_3; a code shorter than ten characters, or with non-digits there,
                // throws.
                emotionIdentifierInt = Integer.parseInt(user.getAvatarCode().substring(i * 2, i * 2 + 2));
                if(i == 0) {
                    tmpBitmap = generateAvatarTypeBitmap(context, i, emotionIdentifierInt);
                    if(tmpBitmap != null) {
                        // The base part is copied into a mutable ARGB_8888 bitmap so the other
                        // parts can be drawn onto it.
                        avatarBitmap = tmpBitmap.copy(Bitmap.Config.ARGB_8888, true);
                        combineCanvas = new Canvas(avatarBitmap);
                    } else {
                        combineCanvas = new Canvas();
                    }
                } else {
                    Paint paint = new Paint();
                    // Filtering is off because parts are drawn at their own size at the origin,
                    // with no scaling.
                    paint.setFilterBitmap(false);
                    tmpBitmap = generateAvatarTypeBitmap(context, i, emotionIdentifierInt);
                    if(tmpBitmap != null) {
                        // Layers are painted in order 1 to 4 over the base, so later parts cover
                        // earlier ones; each part bitmap is recycled once drawn.
                        combineCanvas.drawBitmap(tmpBitmap, 0, 0f, paint);
                        tmpBitmap.recycle();
                    }
                }
            }
            avatarBitmapCache.put(user.getAvatarCode(), avatarBitmap);
        }
        return new BitmapDrawable(context.getResources(), avatarBitmap);
    }

    private static Bitmap generateAvatarTypeBitmap(Context context, int hardCodedPartIdentifierInt, int emotionIdentifierInt) {
        Bitmap avatarImageBitmap = null;
        // Returns null when the part index equals EMTPY_INDEX or no drawable has the built name,
        // and the caller then skips that layer.
        if(hardCodedPartIdentifierInt != EMTPY_INDEX) {
            String s = "avatar_" + hardCodedPartIdentifierInt + "_" + emotionIdentifierInt;
            // getIdentifier returns 0 when no resource of that name exists.
            int id = context.getResources().getIdentifier(s, "drawable", context.getPackageName());

            if(id != 0) {
                avatarImageBitmap = FeoGraphicsHelper.decodeResource(context, id);
            }
        }
        return avatarImageBitmap;
    }

    public static Drawable getAvatarDrawable(Context context, User user) {
        Resources res = context.getResources();
        // Users without an avatar get one of two placeholders, chosen by isNotHuman.
        if(!user.hasAvatar()) {
            if(user.isNotHuman()) {
                return res.getDrawable(R.drawable.gametable_random_player_avatar);
            } else {
                return res.getDrawable(R.drawable.users_freemium_avatar);
            }
        } else {
            return generateAvatarBitmap(context, user);
        }
    }

    public static void setAvatarForUser(Context context, ImageView imageView, User user, boolean selected, Game game) {
        // A monthly quiz passes its four density-specific URLs; a regular game passes its single
        // URL in the last URL slot, with empty strings for the others.
        if (game != null && game instanceof QkMonthlyQuiz && ((QkMonthlyQuiz) game).getOpponentAvatar() != null) {
            FeoGraphicsHelper.setImageBitmapForViewMultiRes(context, imageView, "mq_avatar_image", ((QkMonthlyQuiz) game).getOpponentAvatar().getUrlLdpi(), ((QkMonthlyQuiz) game).getOpponentAvatar().getUrlMdpi(), ((QkMonthlyQuiz) game).getOpponentAvatar().getUrlHdpi(), ((QkMonthlyQuiz) game).getOpponentAvatar().getUrlXhdpi(), "", "MQ_AVATAR_IMAGE", String.valueOf(game.getId()));
        } else if (game != null && game instanceof QkGame && ((QkGame) game).getOpponentAvatarURL() != null) {
            FeoGraphicsHelper.setImageBitmapForViewMultiRes(context, imageView, "avatar_image", "", "", "", "", ((QkGame) game).getOpponentAvatarURL(), "AVATAR_IMAGE", String.valueOf(game.getId()));
        } else if(user.getName().equals(context.getString(R.string.monthly_quiz_country))) {
            imageView.setImageResource(R.drawable.flag_with_pole);
        } else {
            imageView.setImageDrawable(getAvatarDrawable(context, user));
        }

        // The nineoldandroids helper lets the dimming work on API levels without View.setAlpha;
        // selected avatars are shown at half opacity.
        ViewHelper.setAlpha(imageView, selected ? 0.5f : 1f);
    }

}
