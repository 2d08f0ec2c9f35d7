/*
 * Records one player's answer to a question as a state plus, when there is one, the picked
 * alternative. Timed-out and disrupted states get placeholder alternatives, while other states
 * passed to the state constructor leave the answer null. isAnswered and isWrong count timeouts and
 * disruptions as finished, wrong answers. Only ANSWERED with a correct alternative counts as
 * correct.
 */
package se.brisatra.quizkampen.act.game;

import android.content.Context;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.modelinterfaces.Alternative;

public class QkUserAnswer {
	private Alternative answer;
	private QkUserAnswerState state;

	public QkUserAnswer(QkUserAnswerState userAnswerstate) {
		this.state = userAnswerstate;
		if(userAnswerstate == QkUserAnswerState.TIMED_OUT){
			this.answer = new TimedOutAlternative();
		}else if(userAnswerstate == QkUserAnswerState.QUESTION_DISRUPTED){
			this.answer = new DisruptedAlternative();
		}
	}

	public QkUserAnswer(Alternative alt) {
		this.state = QkUserAnswerState.ANSWERED;
		this.answer = alt;
	}

	/**
	 * For ANSWERED, returns the alternative text plus its percentage when above zero, for example
	 * "Paris (42%)". The timed-out, not-answered and disrupted states map to string resources, and
	 * QUESTION_STARTED or any other state gives "".
	 */
	public String anwserString(Context context) {
		String answerStr = "";
		if(state == QkUserAnswerState.ANSWERED){
			answerStr = answer.getAlternative();
			if(answer.getPercentage() > 0)
				answerStr += " (" + answer.getPercentage() + "%)";
		}else if(state == QkUserAnswerState.TIMED_OUT){
			answerStr = context.getString(R.string.timed_out);
		}
		else if(state == QkUserAnswerState.NOT_ANSWERED){
			answerStr = context.getString(R.string.game_q_not_answered);
		}else if(state == QkUserAnswerState.QUESTION_DISRUPTED){
			answerStr = context.getString(R.string.question_round_disrupted);
		}
		return answerStr;
	}
	
	public Alternative getAnswer() {
		return answer;
	}
	
	public QkUserAnswerState getState() {
		return state;
	}

	public boolean isAnswered() {
		return (state == QkUserAnswerState.ANSWERED || state == QkUserAnswerState.TIMED_OUT
				|| state == QkUserAnswerState.QUESTION_DISRUPTED);
	}

	public boolean isCorrect() {
		return (state == QkUserAnswerState.ANSWERED && answer != null && answer.isCorrectAnswer());
	}

	public boolean isQuestionStarted() {
		return (state == QkUserAnswerState.QUESTION_STARTED);
	}
	
	public boolean isWrong(){
		return ((state == QkUserAnswerState.ANSWERED && answer != null && !answer.isCorrectAnswer()) || state == QkUserAnswerState.TIMED_OUT
				|| state == QkUserAnswerState.QUESTION_DISRUPTED);
	}

	public void setAnswer(QuestionAlternative alt) {
		this.answer = alt;
	}

	/**
	 * Changes only the state; any answer already stored is kept.
	 */
	public void setIsQuestionStarted() {
		this.state = QkUserAnswerState.QUESTION_STARTED;
	}
}
