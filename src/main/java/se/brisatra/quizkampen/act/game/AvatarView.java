package se.brisatra.quizkampen.act.game;

import android.annotation.SuppressLint;
import android.content.Context;
import android.widget.ImageView;

import se.brisatra.quizkampen.modelinterfaces.Game;
import se.brisatra.quizkampen.models.User;
import se.brisatra.quizkampen.views.AvatarFactory;

/**
 * Shows a player's avatar; with a game, the opponent's picture that the game carries comes first.
 */
@SuppressLint("ViewConstructor")
public class AvatarView extends ImageView {

	public AvatarView(Context context, User user) {
		this(context, user, null);
	}

	public AvatarView(Context context, User user, Game game) {
		super(context);
		setScaleType(ScaleType.FIT_CENTER);
		setAdjustViewBounds(true);
		AvatarFactory.setAvatarForUser(context, this, user, false, game);
	}
}
