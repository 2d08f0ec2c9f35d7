/*
 * Holds the question sets offered in one round and tracks which one was chosen. Most queries
 * return an empty string, an empty list or zero until setChosenQuestionSet is called, and after
 * that they delegate to the chosen set. The category choice sent to the server is the chosen set's
 * server index as text. Completion is cached in a flag: once both sides are seen as done, it is
 * not checked again.
 */
package se.brisatra.quizkampen.act.game;

import java.util.ArrayList;

import se.brisatra.quizkampen.modelinterfaces.Question;
import se.brisatra.quizkampen.models.QkLifeline;

public class QkRound {
	
	private ArrayList<QkQuestionSet> mQuestionSets;
	private QkQuestionSet mChosenQuestionSet;
	/**
	 * Once set to true by isRoundFinished, it is never reset, so later answer changes do not
	 * reopen the round.
	 */
	private boolean isRoundFinished;
	private int roundNbr;
	
	public QkRound(
			ArrayList<QkQuestionSet> questionSets
			) {
		
		mQuestionSets = questionSets;
	}
	
	public String getCategoryChoiceOnServerFormat(){
		// A chosen set with server index 2 gives "2"; with no choice the result is "".
		return isCategoryChosen() ? mChosenQuestionSet.getServerIndex() + "" : "";
	}
	
	public QkQuestionSet getChosenQuestionSet() {
		return mChosenQuestionSet;
	}

	/**
	 * When a set is chosen, returns the list built by that set; otherwise returns a fresh empty
	 * list.
	 */
	public ArrayList<Integer> getMyAnswersOnGAEFormat() {
		ArrayList<Integer> ps = new ArrayList<Integer>();
		
		if(isCategoryChosen()){
			ps = getChosenQuestionSet().getMyanswersOnGAEFormat();
		}
		return ps;
	}
	
	public String getMyAnswersOnServerFormat(){
		String answers = "";
		if(isCategoryChosen()){
			answers += getChosenQuestionSet().getMyanswersOnServerFormat();
		}
		return answers;
	}
	
	/**
	 * Merges the lifelines of every question in the chosen set, in question order.
	 */
	public ArrayList<QkLifeline> getMyLifelines() {
		ArrayList<QkLifeline> lifelines = new ArrayList<QkLifeline>();
		if(isCategoryChosen()){
			for(Question question : getChosenQuestionSet().getQuestions()){
				lifelines.addAll(question.getMyLifelines());
			}
		}
		return lifelines;
	}

	public ArrayList<Integer> getMyQuestionTypesOnGAEFormat(){
		ArrayList<Integer> ps = new ArrayList<Integer>();
		if(isCategoryChosen()){
			ps = getChosenQuestionSet().getMyQuestionTypesOnGAEFormat();
		}
		return ps;
	}
	
	public int getMyScore(){
		int score = 0;
		if(mChosenQuestionSet != null){
			score = mChosenQuestionSet.getMyScore();
		}
		return score;
	}
	
	public String getOpponentAnswersOnServerFormat() {
		String answersStr = "";
		if(isCategoryChosen()){
			answersStr += getChosenQuestionSet().getOpponentanswersOnServerFormat();
		}
		return answersStr;
	}
	
	public String getOpponentQuestionTypesOnServerFormat(){
		String qtypesStr = "";
		if(isCategoryChosen()){
			qtypesStr += getChosenQuestionSet().getOpponentQuestionTypesOnServerFormat();
		}
		return qtypesStr;
	}

	/**
	 * The opponent's score counts only after the user has answered every question of the chosen
	 * set; before that it is 0. userHasAnsweredQuestions also checks for a null set, so the call
	 * below never runs without a chosen set.
	 */
	public int getOpponentScore() {
		int score = 0;
		if(userHasAnsweredQuestions()){
			score = mChosenQuestionSet.getOpponentScore();
		}
		return score;
	}

	public ArrayList<QkQuestionSet> getQuestionSets( ){
		return mQuestionSets;
	}

	public String getQuestionTypesOnServerFormat(){
		String questionTypesOnServerFormat = "";
		if(isCategoryChosen()){
			questionTypesOnServerFormat += getChosenQuestionSet().getMyQuestionTypesOnServerFormat();
		}
		return questionTypesOnServerFormat;
	}
	
	public int getRoundNbr() {
		return roundNbr;
	}

	public boolean isCategoryChosen() {
		return mChosenQuestionSet != null;
	}

	
	
	/**
	 * Re-evaluates only while the flag is false; both sides must have answered all questions of a
	 * chosen set.
	 */
	public boolean isRoundFinished() {
		
		if(!isRoundFinished){
			isRoundFinished = mChosenQuestionSet != null && mChosenQuestionSet.userHasAnsweredQuestions() && mChosenQuestionSet.opponentHasAnsweredQuestions();
		}
		return isRoundFinished;
	}
	
	public boolean opponentHasAnsweredQuestions(){
		boolean hasAnswered = mChosenQuestionSet != null && mChosenQuestionSet.opponentHasAnsweredQuestions();
		return hasAnswered;
	}
	
	
	public void setChosenQuestionSet(
			QkQuestionSet chosenQuestionSet) {
		this.mChosenQuestionSet = chosenQuestionSet;
		
		
		
	}
	
	
	/**
	 * This is the only place roundNbr is assigned; until then it stays 0.
	 */
	public void setRoundNbr(int roundNbr) {
		this.roundNbr = roundNbr;
	}
	
	@Override
	public String toString() {
		return "questions: "+
				mQuestionSets.toString();
	}
	
	public boolean userHasAnsweredQuestions(){
		boolean hasAnswered = mChosenQuestionSet != null && mChosenQuestionSet.userHasAnsweredQuestions();
		
		return hasAnswered;
	}
}
