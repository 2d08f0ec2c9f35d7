/*
 * Lets the local user write a quiz question with one correct and three wrong answers in a chosen
 * category, and submit it to the server. onCreate loads the user by the intent's id and requests
 * categories, but builds no form. setupLayout builds the scrolling form from a category list and
 * must run before any click, because onClick reads the views it assigns. onClick validates every
 * field and either shows one dialog listing all missing items or submits through AccountService
 * with a SubmitQuestionCallback. The TextWatcher methods do nothing.
 */
package se.brisatra.quizkampen;

import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;

import se.brisatra.quizkampen.database.DatabaseHelper;
import se.brisatra.quizkampen.de.premium.R;
import se.brisatra.quizkampen.model.Category;
import se.brisatra.quizkampen.model.User;
import se.brisatra.quizkampen.server.AccountService;
import se.brisatra.quizkampen.views.GenericButton;
import se.brisatra.quizkampen.views.WriteQuestionAlternative;
import se.brisatra.quizkampen.views.WriteQuestionHeader;

public class WriteQuestionActivity extends BaseActivity implements TextWatcher,
		View.OnClickListener {

	/**
	 * Category list passed to setupLayout; the header picker offers these.
	 */
	ArrayList<Category> categories;

	/**
	 * Header view holding both the question text and the category choice; onClick reads
	 * getQuestion and getSelectedCategory from it.
	 */
	WriteQuestionHeader categoryPicker;

	/**
	 * The four answer fields are looked up in setupLayout and stay null until it runs.
	 */
	WriteQuestionAlternative correctAnswerView;
	WriteQuestionAlternative wrongAnswerView1;
	WriteQuestionAlternative wrongAnswerView2;
	WriteQuestionAlternative wrongAnswerView3;

	/**
	 * Must be checked before a question can be submitted.
	 */
	CheckBox termsCheckBox;

	private DatabaseHelper database;
	private User user;

	// Builds the question form for the given categories
	void setupLayout(ArrayList<Category> categories) {
		this.categories = categories;
		new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		ScrollView scrollView = new ScrollView(this);
		setContentView(scrollView);

		View content = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.write_question, null);

		termsCheckBox = (CheckBox) content.findViewById(R.id.checkBox);
		// LinkMovementMethod makes the anchor in the checkbox label clickable; without it the link
		// is drawn but cannot be opened.
		termsCheckBox.setMovementMethod(LinkMovementMethod.getInstance());
		String termsLink = String.format("<a href=\"%s\">%s</a>",
				getString(R.string.url_question_terms),
				getString(R.string.write_question_terms));
		// The label from the layout is kept and the anchor is appended after a space, and
		// Html.fromHtml parses the combined string.
		termsCheckBox.setText(Html.fromHtml(termsCheckBox.getText().toString() + " " + termsLink));

		// The form takes 96% of the screen width and the rest is split into equal side margins;
		// for screenWidth 1000, width is 960 and margin is 20.
		int width = (int) ((float) screenWidth * 0.96);
		int height = screenHeight;
		int margin = (screenWidth - width) / 2;

		categoryPicker = new WriteQuestionHeader(this, width, this.categories);

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		// The header uses the picker's preferred height, with the margin above and below.
		LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(width, categoryPicker.getPreferredHeight());
		headerParams.setMargins(0, margin, 0, margin);
		headerParams.gravity = Gravity.CENTER;
		layout.addView(categoryPicker, headerParams);

		// The content uses the same width as the header, so both columns line up.
		LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.MATCH_PARENT);
		contentParams.gravity = Gravity.CENTER;
		layout.addView(content, contentParams);

		scrollView.addView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

		((GenericButton) content.findViewById(R.id.submitQuestionButton)).setOnClickListener(this);

		correctAnswerView = (WriteQuestionAlternative) content.findViewById(R.id.correctEditText);
		wrongAnswerView1 = (WriteQuestionAlternative) content.findViewById(R.id.wrongEditText1);
		wrongAnswerView2 = (WriteQuestionAlternative) content.findViewById(R.id.wrongEditText2);
		wrongAnswerView3 = (WriteQuestionAlternative) content.findViewById(R.id.wrongEditText3);

		// Lay out the four alternatives as a 2x2 grid
		int halfMargin = margin / 2;
		// The cast requires that the alternatives sit directly inside LinearLayouts in
		// write_question; any other parent would throw ClassCastException.
		LinearLayout.LayoutParams correctParams = (LinearLayout.LayoutParams) correctAnswerView.getLayoutParams();
		correctParams.setMargins(0, 0, halfMargin, halfMargin);
		correctAnswerView.setLayoutParams(correctParams);
		LinearLayout.LayoutParams wrongParams1 = (LinearLayout.LayoutParams) wrongAnswerView1.getLayoutParams();
		wrongParams1.setMargins(halfMargin, 0, 0, halfMargin);
		wrongAnswerView1.setLayoutParams(wrongParams1);
		LinearLayout.LayoutParams wrongParams2 = (LinearLayout.LayoutParams) wrongAnswerView2.getLayoutParams();
		wrongParams2.setMargins(0, halfMargin, halfMargin, 0);
		wrongAnswerView2.setLayoutParams(wrongParams2);
		LinearLayout.LayoutParams wrongParams3 = (LinearLayout.LayoutParams) wrongAnswerView3.getLayoutParams();
		wrongParams3.setMargins(halfMargin, halfMargin, 0, 0);
		wrongAnswerView3.setLayoutParams(wrongParams3);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setupActionBar();
		
		database = new DatabaseHelper(this);

		// Hämta den lokala användaren
		long userId = getIntent().getExtras().getLong(DatabaseHelper.USER_ID_EXTRA);
		user = database.getUser(userId);

		// setupLayout takes the category list that this request fetches as its input.
		AccountService.getInstance(this).loadCategories(this, new CategoriesCallback(this));
	}

	/**
	 * Empty text watcher callbacks; typing triggers nothing.
	 */
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void onClick(View v) {
		// Answers are trimmed, so an answer of only spaces counts as missing.
		String correctAnswer = correctAnswerView.getText().toString().trim();
		String wrongAnswer1 = wrongAnswerView1.getText().toString().trim();
		String wrongAnswer2 = wrongAnswerView2.getText().toString().trim();
		String wrongAnswer3 = wrongAnswerView3.getText().toString().trim();
		String question = categoryPicker.getQuestion();
		Category category = categoryPicker.getSelectedCategory();

		// Collects one line per missing item; the wrong-answer line repeats for each blank one, so
		// two blank wrong answers give it twice.
		String message = "";

		String errorQuestion = getString(R.string.write_missing_question);
		String errorWrong = getString(R.string.write_missing_wrong);
		String errorTerms = getString(R.string.write_missing_terms);
		String errorCategory = getString(R.string.write_missing_category);
		String errorCorrect = getString(R.string.write_missing_correct);

		if (correctAnswer.length() == 0) {
			message += errorCorrect + "\n";
		}
		if (wrongAnswer1.length() == 0) {
			message += errorWrong + "\n";
		}
		if (wrongAnswer2.length() == 0) {
			message += errorWrong + "\n";
		}
		if (wrongAnswer3.length() == 0) {
			message += errorWrong + "\n";
		}
		if (category == null) {
			message += errorCategory + "\n";
		}
		if (!termsCheckBox.isChecked()) {
			message += errorTerms + "\n";
		}

		if (question.length() == 0) {
			message += errorQuestion + "\n";
		}
		
		String title = getString(R.string.general_missing);
		
		// Any collected line blocks submission. The else branch runs only after every check
		// passed, so category is non-null there.
		if (message.length() > 0) {
			DialogHelper.showMessage(message, title, this);
		} else {
			// Sends the question with the local user's email and username; SubmitQuestionCallback
			// handles the reply.
			AccountService.getInstance(this).submitQuestion(
					question, 
					correctAnswer,
					wrongAnswer1,
					wrongAnswer2,
					wrongAnswer3,
					category.getId(), 
					user.getEmail(), 
					user.getUsername(),
					this,
					new SubmitQuestionCallback(this));
		}
	}
	
	@Override
	public final void createActionBarButtons() {
		// A single action-bar icon that opens a fact search built from the url_wikipedia string.
		ImageView b = new ImageView(this);
	    b.setImageResource(R.drawable.actionbar_search_facts_selector);
	    String query = getString(R.string.url_wikipedia);
	    b.setOnClickListener(new SearchFactsClickListener(this, query));
	    
	    ArrayList<ImageView> icons = new ArrayList<ImageView>();
	    icons.add(b);
	    
	    setActionBarButtons(icons);
	}
	

}
