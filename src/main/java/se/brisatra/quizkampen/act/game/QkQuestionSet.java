/*
 * Groups the questions of one category and derives progress, scores and answer encodings from each
 * question's answers for the user and the opponent. A set is built in one of two ways: empty
 * around a category and then filled with addQuestion, or from a ready question list plus the
 * server's index for it, with the category taken from the first question. Server-format strings
 * join each question's piece in list order with no separator. GAE-format lists skip questions that
 * yield null. Scores and completion checks walk the same list at call time, so they reflect
 * whatever answers the questions hold then.
 */
package se.brisatra.quizkampen.act.game;

import java.util.ArrayList;
import java.util.List;

import se.brisatra.quizkampen.modelinterfaces.Category;
import se.brisatra.quizkampen.modelinterfaces.Question;
import se.brisatra.quizkampen.models.QkCategory;

public class QkQuestionSet {
	private List<Question> questions;
	private Category category;
	/**
	 * Set only by the list constructor; the category constructor leaves it at 0. QkRound reports
	 * it as the round's category choice.
	 */
	private int serverIndex;
	
	
	public QkQuestionSet(QkCategory mCategory) {
		this.questions = new ArrayList<Question>();
		this.category = mCategory;
	}
	
	
	/**
	 * The list reference is kept as passed, so later changes to that list also show up in this
	 * set.
	 */
	public QkQuestionSet(List<Question> questions, int index) {
		this.questions = questions;
		this.serverIndex = index;
		setCategoryFromQuestions();
		
	}


	/**
	 * Counts questions whose answer for the chosen side reports isAnswered, treating a missing
	 * answer as unanswered, then compares the count with the list size. With 3 questions and 2
	 * answered it returns false. An empty list returns true, since 0 equals 0.
	 */
	private boolean allQuestionsAnswered(boolean forOpponent) {
		boolean allQuestionsAnswered = false;
		int nofQuestions = questions.size();
		int nofAnswers = 0;
		for (Question question : questions) {
			Boolean questionAnswered = false;
			
			if(forOpponent){
				QkUserAnswer opponentAnswer = question.getOpponentAnswer();
				if(opponentAnswer != null){
					questionAnswered = opponentAnswer.isAnswered();
				}
			}else{
				QkUserAnswer myAnswer = question.getMyAnswer();
				if(myAnswer != null){
					questionAnswered = myAnswer.isAnswered();
				}
			}
			
			if(questionAnswered){
				nofAnswers++;
			}
		}
		if(nofAnswers == nofQuestions){
			allQuestionsAnswered = true;
		}
		return allQuestionsAnswered;
	}
	
	/**
	 * Adds one for each question whose correct flag is true, reading that side's answer from the
	 * "used" question each question returns rather than from the question itself. Answers that are
	 * correct, wrong and correct give 2.
	 */
	private int getScore(boolean forOpponent) {
		int score = 0;
		for (Question question : questions) {
			boolean answerCorrect = false;
			if(forOpponent){
				Question opponentQuestion = question.getOpponentUsedQuestion();
				answerCorrect = opponentQuestion.getOpponentAnswer().isCorrect(); 
			}
			else{
				Question myQuestion = question.getMyUsedQuestion();
				answerCorrect = myQuestion.getMyAnswer().isCorrect();
			}
				
			if(answerCorrect){
				score++;
			}
		}
		return score;
	}


	/**
	 * Leaves category untouched when the list is empty, so getCategory can still return null.
	 */
	private void setCategoryFromQuestions() {
		if(questions.size() > 0) category = questions.get(0).getCategory();
	}
	
	public void addQuestion(Question q){
		questions.add(q);
	}


	/**
	 * Counts the questions the user has answered. Timed-out and disrupted answers count too,
	 * because isAnswered accepts them.
	 */
	public int currentQuestion() {
		int nofQuestionsAnswered = 0;
		for (Question question : questions) {
			if(question.getMyAnswer().isAnswered()){
				nofQuestionsAnswered++;
			}
		}
		return nofQuestionsAnswered;
	}


	/**
	 * Fills the category lazily from the first question when no category was given, for example
	 * after the list constructor met an empty list.
	 */
	public Category getCategory() {
		if(category == null){
			setCategoryFromQuestions();
		}
		return category;
	}
	
	
	public ArrayList<Integer> getMyQuestionTypesOnGAEFormat(){
		ArrayList<Integer> myQuestionTypes = new ArrayList<Integer>();
		for (Question question : questions) {
			
			Integer myUsedQuestionType = question.getMyUsedTypeOnGaeFormat();
			
			
			// Null types are dropped, so the result can be shorter than the number of questions.
			if(myUsedQuestionType != null){
				myQuestionTypes.add(myUsedQuestionType);
			}
		}
		return myQuestionTypes;
	}

	
	public String getMyQuestionTypesOnServerFormat(){
		String myQuestionTypes = "";
		for (Question question : questions) {
			myQuestionTypes += question.getMyTypeOnServerFormat();
		}
		return myQuestionTypes;
	}
	
	public int getMyScore() {
		return getScore(false);
	}

	
	/**
	 * Same shape as the type list: questions with no GAE-format answer are skipped, so positions
	 * can shift relative to the question list.
	 */
	public ArrayList<Integer> getMyanswersOnGAEFormat() {
		ArrayList<Integer> myAnswers = new ArrayList<Integer>();
		
		for (Question question : questions) {
			
			Integer atsOnGaeFormat = question.getMyAnswerOnGAEFormat();
			
			if(atsOnGaeFormat != null){
				myAnswers.add(atsOnGaeFormat);
			}
		}
		return myAnswers;
	}
	
	
	public String getMyanswersOnServerFormat() {
		String answersStr = "";
		for (Question question : questions) {
			answersStr += question.getMyAnswerOnServerFormat();
		}
		return answersStr;
	}

	public int getNofQuestions() {
		return questions.size();
	}

	public String getOpponentQuestionTypesOnServerFormat() {
		String opponentQuestionTypes = "";
		for (Question question : questions) {
			opponentQuestionTypes += question.getOpponentTypeOnServerFormat();
		}
		return opponentQuestionTypes;
	}
	
	public int getOpponentScore() {
		return getScore(true);
	}


	public String getOpponentanswersOnServerFormat() {
		String answersStr = "";
		for (Question question : questions) {
			answersStr += question.getOpponentAnswerOnServerFormat();
		}
		return answersStr;
	}

	public List<Question> getQuestions() {
		return questions;
	}
	
	public int getServerIndex() {
		return serverIndex;
	}
	
	public boolean opponentHasAnsweredQuestions() {
		return allQuestionsAnswered(true);
	}
	
	public void setCategory(QkCategory mCategory) {
		this.category = mCategory;
	}

	@Override
	public String toString() {
		return questions.toString();
	}

	/**
	 * Looks only at the question at index 0.
	 */
	public boolean userHasAnsweredFirstQuestion() {
		boolean firstQuestionAnswered = false;
		Question question = getQuestions().get(0);
		if(question != null){
			QkUserAnswer myAnswer = question.getMyAnswer();
			firstQuestionAnswered = myAnswer.isAnswered();
		}
		return firstQuestionAnswered;
	}

	public boolean userHasAnsweredQuestions() {
		return allQuestionsAnswered(false);
	}

}
