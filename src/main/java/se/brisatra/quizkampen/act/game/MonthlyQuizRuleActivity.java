/*
 * Shows the rules for one monthly quiz, found by the id passed in the intent. The screen has a
 * title, an expiry line that is hidden once the quiz is finished, and four numbered rule rows
 * built from string resources. The fourth rule contains the end date of the quiz's published date
 * range. The OK handler starts the game only while the "show monthly quiz rules" setting is still
 * on, and turns that setting off as it does so. Otherwise it just closes the screen.
 */
package se.brisatra.quizkampen.act.game;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import se.brisatra.quizkampen.act.base.QkBackgroundActivity;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.models.GameState;
import se.brisatra.quizkampen.models.monthlyquiz.QkMonthlyQuiz;

public class MonthlyQuizRuleActivity extends QkBackgroundActivity
{
    public static final String INTENT_KEY_QUIZ_ID = "quiz_id";
    private static final String TAG_QUIZ_RULE_DESC = "quizruledescription";
    private static final String TAG_QUIZ_RULE_INDEX = "quizruleindex";
    private long mGameId;
    private QkMonthlyQuiz mMonthlyQuiz;
    private TextView mQuizExpires;
    private ViewGroup mQuizRuleContainer;
    private TextView mQuizTitle;

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_monthly_quiz_rule);

        // The id defaults to 0 when the intent has no extra; the same value is passed on as the
        // game id when the game starts.
        mGameId = getIntent().getLongExtra(INTENT_KEY_QUIZ_ID,
                0L);

        mMonthlyQuiz = QkMonthlyQuiz.getSingle(this,
                Long.valueOf(mGameId));

        mQuizRuleContainer = (ViewGroup) findViewById(R.id.quizrulecontainer);
        mQuizTitle = ((TextView) findViewById(R.id.quiztitle));
        mQuizExpires = ((TextView) findViewById(R.id.quizexpires));

        mQuizTitle.setText(String.format(getString(R.string.monthly_quiz_rules_for),
                new Object[] { mMonthlyQuiz.getName() }));
        // A finished quiz shows no expiry text; any other state shows the time left.
        if (mMonthlyQuiz.getGameState() == GameState.FINISHED) {
            mQuizExpires.setVisibility(View.GONE);
        } else {
            mQuizExpires.setText(String.format(getString(R.string.monthly_quiz_expires_in_rules),
                    new Object[] { mMonthlyQuiz.getTimeUntilExpire(this) }));
        }

        // There are exactly four rules, numbered 1 to 4 on screen.
        for (int ruleIndex = 0; ruleIndex < 4; ruleIndex++)
        {
            View ruleView = getLayoutInflater().inflate(R.layout.monthly_quiz_rule_element, mQuizRuleContainer,
                    false);

            // The resource name is built from the index, e.g. index 0 looks up
            // monthly_quiz_rules_1.
            int stringId = getResources().getIdentifier("monthly_quiz_rules_" + (ruleIndex + 1),
                    "string", getPackageName());
            String rawText = getString(stringId);
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

            // Only the fourth rule has a placeholder; it gets the upper end of the published date
            // range as yyyy-MM-dd.
            if (ruleIndex == 3) {
                rawText = String.format(rawText,
                        new Object[] { df.format(mMonthlyQuiz.getPublishedDaterange().getUpper()) });
            }

            ((TextView) ruleView.findViewWithTag(TAG_QUIZ_RULE_INDEX)).setText(String.format(Locale.getDefault(),
                    "%d",
                    new Object[] { Integer.valueOf(ruleIndex + 1) }));
            ((TextView) ruleView.findViewWithTag(TAG_QUIZ_RULE_DESC)).setText(rawText);
            // Each row goes in just before the container's last child, so the rows keep their
            // order and that last child stays at the end.
            mQuizRuleContainer.addView(ruleView,
                    mQuizRuleContainer.getChildCount() - 1);
        }
    }

    public void onOkClick(@NonNull View view)
    {
        // The flag is switched off before the game starts, so later visits only show the rules and
        // close.
        if (QkSettingsHelper.shouldShowMonthlyQuizRules(this))
        {
            QkSettingsHelper.setShouldShowMonthlyQuizRules(this,
                    false);

            Intent intent = new Intent(this,
                    GameActivity.class);
            intent.putExtra(DatabaseHandler.KEY_GAME_ID,
                    this.mGameId);
            // The game type extra is the quiz class, together with the game and user ids read by
            // GameActivity.
            intent.putExtra("game_type",
                    QkMonthlyQuiz.class);
            intent.putExtra(DatabaseHandler.KEY_USER_ID,
                    getIntent().getLongExtra(DatabaseHandler.KEY_USER_ID,
                            0L));

            startActivity(intent);
            finish();
        }
        else
        {
            finish();
        }
    }
}
