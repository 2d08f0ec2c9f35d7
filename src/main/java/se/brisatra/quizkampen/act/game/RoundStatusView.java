/*
 * Builds one round's status row, with a line of score dots followed by a text line showing the
 * opponent's result and name, and then colours the dots one by one as answers arrive. The
 * constructor lays out `numDots` ScoreDots in a horizontal row and positions the opponent text
 * after that row. `addResult` and `setWrongResult` share `currentDotIndex`. Each call marks the
 * dot at that index and moves to the next one. Calls made after the last dot is filled change
 * nothing.
 */
package se.brisatra.quizkampen.act.game;

import android.content.Context;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Locale;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.helpers.QkLanguageHelper;
import se.brisatra.quizkampen.helpers.ViewHelper;
import se.brisatra.quizkampen.modelinterfaces.Alternative;
import se.brisatra.quizkampen.models.User;
import se.brisatra.quizkampen.views.FeoAutoFitTextView2;

public class RoundStatusView extends RelativeLayout {
	private FeoAutoFitTextView2 opponentInfoView;
	private ArrayList<ScoreDot> scoreDots;
	int currentDotIndex;

	public RoundStatusView(Context context, int isSelfPlay, int numDots, int dotSizeW, int containerHeight, int containerWidth, User opponentUser, int opponentResult, int dotWidth, int dotHeight) {
		super(context);
		// When `isSelfPlay` is 1, the opponent text is hidden further down. The dots are shown
		// either way.
		boolean hideMyScore = isSelfPlay == 1;
        LinearLayout ll1 = new LinearLayout(context);
		// The row needs a fixed id because the opponent text's layout rules refer to it to sit
		// after the dots.
		ll1.setId(ScoreDot.MY_SCORE_ID);
        ll1.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams llParams;

		// If either dot dimension is missing, both are derived from `dotSizeW`. For example, with
		// `dotSizeW` 40 and an aspect ratio of 1.5, the height is 40 and the width is 60. That
		// gives `dotMarginH` = 3, and with `containerHeight` 60, `dotMarginV` = 10.
		if (dotWidth == 0 || dotHeight == 0) {
			float aspectRatioDescription = ScoreDot.getAspectRatio(context);
			dotHeight = dotSizeW;
			dotWidth = (int) (aspectRatioDescription * dotHeight);
		}
		int dotMarginH = (int) (dotWidth * 0.05);
		int dotMarginV = (containerHeight - dotSizeW) / 2;

		scoreDots = new ArrayList<>();
		currentDotIndex = 0;

		ScoreDot scoreDot;
		for (int i = 0; i < numDots; i++) {
			scoreDot = new ScoreDot(context);
			scoreDots.add(scoreDot);

			llParams = new LinearLayout.LayoutParams(dotWidth, dotHeight);

			// The first dot has no horizontal margin so the row starts flush. Each later dot gets
			// `dotMarginH` as its first margin, which spaces the dots apart.
			if (i == 0)
				llParams.setMargins(0, dotMarginV, 0, 0);
			else
				ViewHelper.setMarginCompat(getContext(), llParams, dotMarginH, dotMarginV, 0, 0);
			ll1.addView(scoreDot, llParams);
		}

		addView(ll1);

		// -- Opponent Status View --

		int txtOnlyWidth = (int) ((containerWidth - dotWidth) * 0.8f);

		String txtOnly = "";

		int txtOnlyHeight = dotHeight;
		String strBase = "";
		// The format string is filled with the opponent's result first, then the opponent's name.
		strBase = getResources().getString(R.string.game_round_vs_xx);
		// In the Arabic version, formatting uses `Locale.ENGLISH`, so numbers come out in
		// English-locale digits instead of the device locale's digits.
		if (QkLanguageHelper.isArabicVersion(context)) {
			txtOnly = String.format(Locale.ENGLISH, strBase, opponentResult, opponentUser.getName());
		} else {
			txtOnly = String.format(strBase, opponentResult, opponentUser.getName());
		}

		opponentInfoView = new FeoAutoFitTextView2(context);

			opponentInfoView.setText(txtOnly);
            opponentInfoView.setGravity(Gravity.START);

            if (Build.VERSION.SDK_INT >= 17)
                opponentInfoView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);

			FeoGraphicsHelper.adaptGravityToRtl(opponentInfoView);

		// The text is capped at 5% of the container width. For example, a 500 px container gives a
		// maximum size of 25.
		opponentInfoView.setMaxSize((int) (containerWidth * 0.05));
		FeoGraphicsHelper.addMiguelStyle1(opponentInfoView);

		if (hideMyScore == true) {
            opponentInfoView.setVisibility(View.GONE);
        }


		// ---- Add all container parts ----

		RelativeLayout.LayoutParams rll = new RelativeLayout.LayoutParams(txtOnlyWidth, txtOnlyHeight);
		rll.addRule(RelativeLayout.CENTER_VERTICAL);

		// `END_OF` is only available from API 17. On older versions, the code picks `LEFT_OF`
		// under RTL or `RIGHT_OF` otherwise, so the text still follows the dot row.
		if (Build.VERSION.SDK_INT >= 17)
			rll.addRule(RelativeLayout.END_OF, ll1.getId());
		else
			rll.addRule(FeoGraphicsHelper.isRTL(getContext()) ? RelativeLayout.LEFT_OF : RelativeLayout.RIGHT_OF, ll1.getId());

		ViewHelper.setMarginCompat(getContext(), rll, (int) (containerWidth * 0.02f), 0, 0, 0);

		addView(opponentInfoView, rll);
	}
	/**
	 * Marks the next unfilled dot as correct or wrong according to the alternative. It also sets a
	 * matching content description so accessibility services read the result.
	 */
	public void addResult(Alternative theAlternative) {
		if (scoreDots.size() > currentDotIndex) {
			ScoreDot scoreDot = scoreDots.get(currentDotIndex);

            if (theAlternative.isCorrectAnswer()) {
                String label = getContext().getString(R.string.write_missing_correct);
                scoreDot.setCorrect();
                scoreDot.setContentDescription(label);
            }
			else {
                String label = getContext().getString(R.string.write_missing_wrong);
                scoreDot.setWrong();
                scoreDot.setContentDescription(label);
            }
			currentDotIndex++;
		}
	}
	public FeoAutoFitTextView2 getOpponentInfoView() {
		return opponentInfoView;
	}
	/**
	 * Marks the next unfilled dot as wrong without needing an alternative, and advances the index
	 * just as `addResult` does.
	 */
	public void setWrongResult() {
		if (scoreDots.size() > currentDotIndex) {
			ScoreDot scoreDot = scoreDots.get(currentDotIndex);
            String label = getContext().getString(R.string.write_missing_wrong);
            scoreDot.setWrong();
            scoreDot.setContentDescription(label);
			currentDotIndex++;
		}
	}
}
