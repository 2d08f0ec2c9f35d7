/*
 * Builds a scrollable stack of cards, one per question of a monthly quiz, showing how players
 * answered it. onCreate loads the quiz and user by ids from the intent. For each question it
 * inflates a card and adds a number label, a correct-answer bar weighted by the percentage, an
 * optional image with a credit, and a collapsible area holding the four alternatives with their
 * answer shares. The user's own answer and the opponent's are marked by matching server indices.
 * Each finished card is appended to the container in question order.
 */
package se.brisatra.quizkampen.act.stats;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import se.brisatra.quizkampen.act.base.QkBackgroundActivity;
import se.brisatra.quizkampen.adapters.CqmQuestionListAdapter;
import se.brisatra.quizkampen.adapters.CqmQuestionListAdapter.QuestionsAlternativeWrapper;
import se.brisatra.quizkampen.adapters.QuestionCardDrawable;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.helpers.DpHelper;
import se.brisatra.quizkampen.helpers.ViewHelper;
import se.brisatra.quizkampen.modelinterfaces.Alternative;
import se.brisatra.quizkampen.models.User;
import se.brisatra.quizkampen.models.monthlyquiz.QkMonthlyQuiz;
import se.brisatra.quizkampen.models.monthlyquiz.QkMonthlyQuizQuestion;
import se.brisatra.quizkampen.views.QuestionCardFactory;

public class MonthlyQuizQuestionStatisticsActivity extends QkBackgroundActivity {
    
    private LinearLayout mContainer;
    private QkMonthlyQuiz mQuiz;
    private User mUser;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_monthly_quiz_question_statistics_activity);
        
        // Quiz and user are looked up by ids from the intent, with 0 when an id is missing.
        mQuiz = QkMonthlyQuiz.getSingle(this, getIntent().getLongExtra(DatabaseHandler.KEY_GAME_ID, 0));
        mUser = new DatabaseHandler(this).getUser(getIntent().getLongExtra(DatabaseHandler.KEY_USER_ID, 0L));
        
        mContainer = (LinearLayout) findViewById(R.id.stats_container);
        
        // Full month name of the start of the quiz's publish range, in the device locale.
        SimpleDateFormat sdf = new SimpleDateFormat("MMMM", Locale.getDefault());
        ((TextView)findViewById(R.id.quiz_name)).setText(mQuiz.getName());
        ((TextView)findViewById(R.id.quiz_month)).setText(sdf.format(mQuiz.getPublishedDaterange().getLower()));

        // getQuestions is called on each pass, so the question count and order must stay the same
        // for the whole loop; index i also selects the user's stored answer.
        for (int i = 0; i < mQuiz.getQuestions(this).size(); i++) {
            QkMonthlyQuizQuestion question = mQuiz.getQuestions(this).get(i);
            ViewGroup questionLayout = (ViewGroup) getLayoutInflater().inflate(R.layout.your_question_stats_list_item, mContainer, false);

            int cornerRadius = (int) QuestionCardFactory.getCardCornerRadius(screenWidth);
            ViewGroup questionCard = (ViewGroup) questionLayout.findViewById(R.id.questionCard);
            // Card colours are fixed ARGB values; the corner radius scales with screen width.
            questionCard.setBackgroundDrawable(new QuestionCardDrawable(cornerRadius, 0xFFF6F6F6, 0xFFC8C8C8));
            
            FrameLayout categoryWrapper = (FrameLayout) questionLayout.findViewById(R.id.categoryWrapper);
            // The label shows position and total; for example, the third of ten questions reads
            // 3/10.
            categoryWrapper.addView(QuestionCardFactory.getCategoryLabel(this, screenWidth, 0xFF54B830, String.valueOf(i+1) + "/" + mQuiz.getQuestions(this).size()));

            final TextView questionText = (TextView) questionLayout.findViewById(R.id.questionText);
            questionText.setText(question.getQuestion());
			QuestionCardFactory.addQuestionTextStyle(this, questionText, screenWidth);
			
			// The shared item layout's submission and approval rows are removed, leaving only the
			// question content.
			ViewHelper.removeFromParent(questionLayout.findViewById(R.id.submissionInformation));
            ViewHelper.removeFromParent(questionLayout.findViewById(R.id.approvedInformation));
            
			// Add/Modify the Question Stats details
            LinearLayout questionStatsLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.mq_question_stats_correct_bar, questionCard, false);
            final TextView percentCorrectText = (TextView) questionStatsLayout.findViewById(R.id.percent_correct);
            // Formats the correct-answer percentage into the localized template.
            percentCorrectText.setText(String.format(getString(R.string.monthly_quiz_percent_correct_answered), question.getStats().getCorrectAnswerPercent()));
            
            LinearLayout.LayoutParams parmsGreenPart = (LinearLayout.LayoutParams) questionStatsLayout.findViewById(R.id.green_part).getLayoutParams();
            LinearLayout.LayoutParams parmsGreyPart = (LinearLayout.LayoutParams) questionStatsLayout.findViewById(R.id.grey_part).getLayoutParams();
            
            // Bar weights split the width by percentage: 70 percent correct gives green 0.7 and
            // grey 0.3, and dividing by 100f keeps the fractions.
            parmsGreenPart.weight = question.getStats().getCorrectAnswerPercent() / 100f;
            parmsGreyPart.weight = (100 - question.getStats().getCorrectAnswerPercent()) / 100f;
                              
            // Inserted at child index 1, right after the card's first child.
            questionCard.addView(questionStatsLayout, 1);
            
			final ViewGroup collapsable = (ViewGroup) questionLayout.findViewById(R.id.collapsable);
			final ImageView collapsableIndicator = (ImageView) questionLayout.findViewById(R.id.collapsableIndicator);
			// The tag is the collapsed flag: true means the next click expands the area and shows
			// the collapse arrow, and false means the reverse.
			collapsableIndicator.setTag(true);
			collapsableIndicator.setOnClickListener(new View.OnClickListener() {
			    @Override
			    public void onClick(View v) {
			        if ((Boolean) collapsableIndicator.getTag()) {
			            collapsableIndicator.setTag(false);
			            collapsableIndicator.setImageResource(R.drawable.questions_arrow_collapse);
			            collapsable.setVisibility(View.VISIBLE);
			        } else {
			            collapsableIndicator.setTag(true);
			            collapsableIndicator.setImageResource(R.drawable.questions_arrow_expand);
			            collapsable.setVisibility(View.GONE);
			        }
			    }
			});
			
			questionLayout.setOnClickListener(new View.OnClickListener() {
			    @Override
                public void onClick(View v) {
			        // Tapping anywhere on the card toggles through the indicator, keeping the flag
			        // and arrow in step.
			        collapsableIndicator.performClick();
			    }
			});

			if (!TextUtils.isEmpty(question.getUrl())) {

				// The image frame width is the screen width less 20 dp, and its height is a fixed
				// fraction of that width, so a 1000 px width gives 634 px.
				int outerWidth = screenWidth - DpHelper.asIntPixels(20, this);
				int outerHeight = (int)(outerWidth * 0.63468015f);
				
				ViewGroup frameOuter = (ViewGroup) questionLayout.findViewById(R.id.image_frame);
				
				QuestionCardFactory.createURLImageQuestion(this, frameOuter, screenWidth - DpHelper.asIntPixels(20, this), outerHeight, question.getUrl(), question, true);

				String copyright = null;

				if (question.isLogoImage()) {
					copyright = question.getCopyright();
				} else {

					String c = question.getCopyright();

					if (c != null && !c.isEmpty()) {
						copyright = String.format("%s %s", getString(R.string.photo_credit), c);
					}
				}

				QuestionCardFactory.createImageQuestionCopyright(this, frameOuter, outerWidth, copyright);

				// The label is created with view id 52555, which is looked up below to hide it for
				// logo images.
				QuestionCardFactory.createImageQuestionLabel(this, frameOuter, outerWidth, outerHeight,
						outerWidth, QuestionCardFactory.getCardCornerRadius(outerWidth), question, 52555, 0);

				if (question.isLogoImage()) {
					View ans = questionCard.findViewById(52555);

					if (ans != null) {
						ans.setVisibility(View.INVISIBLE);
					}
				}

				// With an image, the plain question text view is hidden.
				questionText.setVisibility(View.GONE);
				
			} else {

				// Without an image, the text moves 65 dp down and turns grey; requestLayout
				// applies the new margin.
				RelativeLayout.LayoutParams p = (android.widget.RelativeLayout.LayoutParams) questionText.getLayoutParams();
				p.topMargin = DpHelper.asIntPixels(65, this);
				questionText.setTextColor(0xFF888888);
				questionText.requestLayout();
			}

			// Four wrappers are built, the first with true; slot 0 takes the correct answer share
			// and text, and slots 1 to 3 the wrong ones, in the order of getAlternativ.
			List<QuestionsAlternativeWrapper> alternativesWrappers = new ArrayList<CqmQuestionListAdapter.QuestionsAlternativeWrapper>();

			alternativesWrappers.add(new QuestionsAlternativeWrapper(this, true));
			alternativesWrappers.add(new QuestionsAlternativeWrapper(this, false));
			alternativesWrappers.add(new QuestionsAlternativeWrapper(this, false));
			alternativesWrappers.add(new QuestionsAlternativeWrapper(this, false));


            alternativesWrappers.get(0).setQuestionStats(question.getStats().getCorrectAnswerPercent(), 0);
            alternativesWrappers.get(1).setQuestionStats(question.getStats().getWrong1AnswerPercent(), 3);
            alternativesWrappers.get(2).setQuestionStats(question.getStats().getWrong2AnswerPercent(), 3);
            alternativesWrappers.get(3).setQuestionStats(question.getStats().getWrong3AnswerPercent(), 3);
            
			alternativesWrappers.get(0).setText(question.getAlternativ(0).getAlternative());
			alternativesWrappers.get(1).setText(question.getAlternativ(1).getAlternative());
			alternativesWrappers.get(2).setText(question.getAlternativ(2).getAlternative());
			alternativesWrappers.get(3).setText(question.getAlternativ(3).getAlternative());
			
			// Both answers are server indices, compared below against each alternative's server
			// index rather than the slot number.
			int yourAnswer = mQuiz.getMonthlyQuizAnswers().get(i).getIndex();
			int opponentAnswer = question.getOpponentAnswer().getAnswer().getServerIndex();
			
			// Only the first four alternatives are checked; when both players chose the same one,
			// that slot gets both marks.
			for (int j = 0; j < 4; j++){
			    Alternative alternative = question.getAlternatives().get(j);
			    if (alternative.getServerIndex() == yourAnswer){
			        alternativesWrappers.get(j).setShowYourAnswer();
			    }
				if (alternative.getServerIndex() == opponentAnswer){
					alternativesWrappers.get(j).showFlag();
				}
			}

			// Each alternative gets half the rectangle radius as margin on all sides, and weight 1
			// splits each row evenly between its two alternatives.
			int alternativesMargin = (int) (getResources().getDimension(R.dimen.qk_rectangle_radius) / 2);
			LinearLayout topRow = new LinearLayout(this);
			topRow.setOrientation(LinearLayout.HORIZONTAL);

			for (int j = 0; j < 2; j++) {
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
				lp.setMargins(alternativesMargin, alternativesMargin, alternativesMargin, alternativesMargin);
				topRow.addView(alternativesWrappers.get(j), lp);
			}

			LinearLayout bottomRow = new LinearLayout(this);
			bottomRow.setOrientation(LinearLayout.HORIZONTAL);

			for (int j = 2; j < 4; j++) {

				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
				lp.setMargins(alternativesMargin, alternativesMargin, alternativesMargin, alternativesMargin);
				bottomRow.addView(alternativesWrappers.get(j), lp);
			}

			LinearLayout alternatives = (LinearLayout) questionLayout.findViewById(R.id.questionAlternatives);

			// The top row gets an extra bottom margin of the same size, separating it from the
			// bottom row.
			LinearLayout.LayoutParams topRowPams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			topRowPams.setMargins(0, 0, 0, alternativesMargin);

			alternatives.addView(topRow, topRowPams);
			alternatives.addView(bottomRow);
			
			mContainer.addView(questionLayout);
        }
    }

}
