/*
 * Loads the question categories from the API and caches them in the database, then builds a form
 * for writing a text question. The form has a question card, four answer fields, a terms checkbox
 * with a terms link, and an optional button that switches to the image-question activity. The
 * order is fixed: onCreate loads the user and requests categories, the success callback calls
 * setCategories, and that calls initGUI. The card, the answer fields and the checkbox are
 * therefore null until the categories arrive. Submitting checks every field, shows one dialog that
 * lists all the gaps, or else posts the question and clears the answers.
 */
package se.brisatra.quizkampen.act.settings;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.AppCompatCheckBox;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.StateSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import se.brisatra.quizkampen.act.base.QkBackgroundActivity;
import se.brisatra.quizkampen.adapters.QkColorHelper;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.callback.QkErrorDialogAgnosticErrorTriggersDialogCallback;
import se.brisatra.quizkampen.connection.callback.QkErrorTriggersDialogCallback;
import se.brisatra.quizkampen.connection.client.QkApiWrapper;
import se.brisatra.quizkampen.connection.common.QkGaeJsonHelper;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.helpers.ProductHelper;
import se.brisatra.quizkampen.helpers.QkEnterpriseConfigurationHelper;
import se.brisatra.quizkampen.helpers.QkHelper;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.helpers.ViewHelper;
import se.brisatra.quizkampen.models.QkCategory;
import se.brisatra.quizkampen.models.User;
import se.brisatra.quizkampen.sound.SoundHandler;

/**
 * Activity to handle the form for people to write questions.
 */
public class WriteQuestionActivity extends QkBackgroundActivity implements TextWatcher, View.OnClickListener {
	/**
	 * forgotPopup requires the trimmed question to be strictly longer than this, so a 10-character
	 * question fails and an 11-character one passes.
	 */
	public static final int MIN_QUESTION_LENGTH = 10;
	
	/**
	 * Created in onCreate and used three ways: to load the user, to cache categories, and to store
	 * the user returned after a successful post.
	 */
	private DatabaseHandler dbHandler;
	/**
	 * Supplies the id passed on to the image-question activity, and the string id and name sent
	 * with each posted question.
	 */
	private User            user;
	/**
	 * Null until the first setCategories call, which then clears and reuses it; the same list
	 * object is handed to the question card.
	 */
	private ArrayList<QkCategory> mCategories;
	
	/**
	 * The card and the answer fields below are assigned only in initGUI, so every method that
	 * reads them depends on the categories having loaded.
	 */
	private WriteQuestionCard        mQuestionCard;
	/**
	 * Stays null when the image-question setting is off.
	 */
	private View                     mGoToWiqButton;
	private CheckBox termsCheckBox;
	
	private WriteQuestionAlternative mCorrect, mWrong1, mWrong2, mWrong3;
	
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Handler for the database.
		dbHandler = new DatabaseHandler(this);
		
		// Get the userID from the intent and load the user for future use.
		final Bundle bundle = getIntent().getExtras();
		// The intent must carry extras: getExtras returns null when there are none, and the next
		// call would then throw; a missing key makes getLong return 0.
		final long   userId = bundle.getLong(DatabaseHandler.KEY_USER_ID);
		this.user = dbHandler.getUser(userId);
		
		// No content view is built here; initGUI sets it only once the category request succeeds.
		loadCategories();
	}
	
	private void loadCategories() {
		// Only the success path is handled here, so on failure the form is never built by this
		// method.
		QkApiWrapper.getInstance(this).getCategories().enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(this) {
			@Override protected void onApiSuccess(final JSONObject body) {
				// The response must contain a categories object, because optJSONObject returns
				// null when the key is missing.
				final JSONObject categories = body.optJSONObject("categories");
				final List<QkCategory> mCategoryList = new ArrayList<>();
	
				// Loop through all the categories and add them to the list.
				for (final Iterator<String> iterator = categories.keys(); iterator.hasNext(); ) {
					final String key = iterator.next();
					try {
						// Entries that parse to null are skipped, and so are entries that throw
						// during parsing.
						final QkCategory qkCategory = QkGaeJsonHelper.customCategoryFromInsideJson(categories.getJSONObject(key));
						if (qkCategory != null) {
							// Falls back to the key itself when the category carries no name of
							// its own.
							if (TextUtils.isEmpty(qkCategory.getName(WriteQuestionActivity.this)))
								qkCategory.setName(key);
							mCategoryList.add(qkCategory);
	
							// Save the categories to the database.
							dbHandler.saveCategories(mCategoryList);
						}
					} catch (final JSONException e) {
						// A malformed entry is logged and skipped, and the loop goes on with the
						// remaining keys.
						e.printStackTrace(System.err);
					}
				}
				// An empty list still reaches setCategories, so the form is built with no
				// categories.
				setCategories(mCategoryList);
			}
		});
	}
	
	/**
	 * Replaces the stored categories, sorts them and rebuilds the whole GUI, so each call discards
	 * the previous content view.
	 */
	private void setCategories(final List<QkCategory> mCategoryList) {
		if (mCategories == null) {
			mCategories = new ArrayList<>();
		} else {
			mCategories.clear();
		}
		
		mCategories.addAll(mCategoryList);
		// Null entries sort after all others; non-null entries are compared by their display names
		// with String.compareTo, which is case-sensitive, so "Zoo" sorts before "apple".
		Collections.sort(mCategories, new Comparator<QkCategory>() {
			@Override public int compare(final QkCategory qkCategory, final QkCategory qkCategory2) {
				if (qkCategory == null) {
					if (qkCategory2 == null) {
						return 0;
					} else {
						return 1;
					}
				} else {
					if (qkCategory2 == null) {
						return -1;
					} else {
						return qkCategory.getName(WriteQuestionActivity.this).compareTo(qkCategory2.getName(WriteQuestionActivity.this));
					}
				}
			}
		});
		
		initGUI();
	}
	
	/**
	 * The enterprise product gets an empty icon list; every other product gets an info icon that
	 * opens the backend wiki redirect in an external viewer.
	 */
	@Override public void initActionBar() {
		final List<ImageView> actionBarIcons = new ArrayList<>();
		if (ProductHelper.getProduct(this) != ProductHelper.PRODUCT_QUIZKAMPEN_ENTERPRISE) {
			final ImageView infoButton = new ImageView(this);
			infoButton.setImageResource(R.drawable.actionbar_search_facts_selector);
			infoButton.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(final View v) {
					final Uri        uri    = Uri.parse(String.format("%s/?redirect=wiki", ProductHelper.getBackendLink(WriteQuestionActivity.this)));
					final Intent     intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
				}
			});
			actionBarIcons.add(infoButton);
		}
		generateActionBar(actionBarIcons);
	}
	
	private void initGUI() {
		
		final Context context       = this;
		// For example, a screenWidth of 1000 gives a cardWidth of 960 and margins of 20, the
		// leftover split evenly between the two sides.
		final int     cardWidth     = (int) ((float) screenWidth * 0.96);
		final int     margins       = (screenWidth - cardWidth) / 2;
		
		final ScrollView mScrollView = new ScrollView(context);
		// Replaces any earlier content view, which is what lets a repeated setCategories rebuild
		// from scratch.
		setContentView(mScrollView);
		
		final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent, so the XML root's layout params are lost; layoutParams2
		// supplies them when the view is added below.
		final View mContentView = inflater.inflate(R.layout.write_question, null);
		
		termsCheckBox = (CheckBox) mContentView.findViewById(R.id.checkBox);
	
		if(ProductHelper.getProduct(this) == ProductHelper.PRODUCT_QUIZKAMPEN_ENTERPRISE) {
			// The wildcard state matches every state, so the enterprise checkbox is tinted white
			// whether checked, pressed or idle; the cast needs the layout to inflate an AppCompat
			// checkbox.
			final ColorStateList colorStateList = new ColorStateList(
					new int[][]{
							StateSet.WILD_CARD
					}, new int[]{
					Color.WHITE
			}
			);
			((AppCompatCheckBox) termsCheckBox).setSupportButtonTintList(colorStateList);
		}
		
		final TextView eulaLabel = (TextView) mContentView.findViewById(R.id.eula);
		// Without a link movement method, the anchor added below would render but could not be
		// clicked.
		eulaLabel.setMovementMethod(LinkMovementMethod.getInstance());
		final boolean isEnterprise = ProductHelper.getProduct(this) == ProductHelper.PRODUCT_QUIZKAMPEN_ENTERPRISE;
		final CharSequence link;
		{
			// The enterprise product uses a different terms path and passes the URL through
			// tokenizeUrl; the result is wrapped in an HTML anchor whose text is the localized
			// terms string.
			final String basicTermsConditionsInfoFormat = "%s/?infopage=terms_conditions";
			final String enterpriseTermsConditionsFormat = "%s/terms-conditions?";
			final String formatUrl;
			if(isEnterprise) {
				formatUrl = enterpriseTermsConditionsFormat;
			} else {
				formatUrl = basicTermsConditionsInfoFormat;
			}
			final String backendLink = ProductHelper.getBackendLink(this).toString();
			final String termsUrl = String.format(formatUrl, backendLink);
			final String tokenizedUrl;
			if(isEnterprise) {
				tokenizedUrl = QkEnterpriseConfigurationHelper.getInstance(this).tokenizeUrl(termsUrl, false);
			} else {
				tokenizedUrl = termsUrl;
			}
			final String formatTermsUrl = "<a href=\"%s\">%s</a>";
			final String getTermsAndConditions = getString(R.string.write_question_terms);
			link = String.format(formatTermsUrl, tokenizedUrl, getTermsAndConditions);
		}
		
		// The label's XML text and the anchor are joined with a space and parsed as HTML, which
		// creates the URLSpan that removeUnderlines then replaces; toString drops any styling the
		// label text had.
		final Spannable spannable = removeUnderlines(Spannable.Factory.getInstance().newSpannable(Html.fromHtml(eulaLabel.getText().toString() + " " + link)));
		eulaLabel.setText(spannable);
		eulaLabel.setLinkTextColor(Color.GREEN);
		
		// The card receives the same mCategories list object, already sorted.
		mQuestionCard = new WriteQuestionCard(this, cardWidth, mCategories);
		final LinearLayout mainLayout = new LinearLayout(context);
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		hideKeyboardOnClick(mainLayout);
		
		final LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(cardWidth, mQuestionCard.getCardHeight());
		// The top and bottom margins equal the side margins, so the space around the card is even.
		layoutParams1.setMargins(0, margins, 0, margins);
		layoutParams1.gravity = Gravity.CENTER;
		mainLayout.addView(mQuestionCard, layoutParams1);
		final LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(cardWidth, LinearLayout.LayoutParams.MATCH_PARENT);
		layoutParams2.gravity = Gravity.CENTER;
		mainLayout.addView(mContentView, layoutParams2);
		
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		// The wrapping frame lets the image-question button be positioned freely over the card,
		// which a vertical LinearLayout would not allow.
		final FrameLayout wrappingFrameLayout = new FrameLayout(this);
		wrappingFrameLayout.addView(mainLayout, layoutParams);
		
		// Add write image question view
		if(QkSettingsHelper.getWiqEnabled(context)) {
			addWriteImageQuestionButton(context, wrappingFrameLayout);
		}
		
		mScrollView.addView(wrappingFrameLayout, layoutParams);
		// The submit button routes through onClick to forgotPopup.
		mContentView.findViewById(R.id.submitQuestionButton).setOnClickListener(this);
		
		
		// These casts require the layout to declare these ids as WriteQuestionAlternative views.
		mCorrect = (WriteQuestionAlternative) mContentView.findViewById(R.id.correctEditText);
		mWrong1 = (WriteQuestionAlternative) mContentView.findViewById(R.id.wrongEditText1);
		mWrong2 = (WriteQuestionAlternative) mContentView.findViewById(R.id.wrongEditText2);
		mWrong3 = (WriteQuestionAlternative) mContentView.findViewById(R.id.wrongEditText3);
		
		
		FeoGraphicsHelper.addAlternativeButtonStyle(context, mCorrect, cardWidth);
		FeoGraphicsHelper.addAlternativeButtonStyle(context, mWrong1, cardWidth);
		FeoGraphicsHelper.addAlternativeButtonStyle(context, mWrong2, cardWidth);
		FeoGraphicsHelper.addAlternativeButtonStyle(context, mWrong3, cardWidth);
		
		// Each answer field gets halfMargins on a different pair of the four margin arguments and
		// zero on the other two; with margins of 20, each of those sides gets 10.
		final int halfMargins = margins / 2;
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mCorrect.getLayoutParams();
		ViewHelper.setMarginCompat(mCorrect.getContext(), params, 0, 0, halfMargins, halfMargins);
		mCorrect.setLayoutParams(params);
		
		params = (LinearLayout.LayoutParams) mWrong1.getLayoutParams();
		ViewHelper.setMarginCompat(mWrong1.getContext(), params, halfMargins, 0, 0, halfMargins);
		mWrong1.setLayoutParams(params);
		
		params = (LinearLayout.LayoutParams) mWrong2.getLayoutParams();
		ViewHelper.setMarginCompat(mWrong2.getContext(), params, 0, halfMargins, halfMargins, 0);
		mWrong2.setLayoutParams(params);
		
		params = (LinearLayout.LayoutParams) mWrong3.getLayoutParams();
		ViewHelper.setMarginCompat(mWrong3.getContext(), params, halfMargins, halfMargins, 0, 0);
		mWrong3.setLayoutParams(params);
	}
	
	private void addWriteImageQuestionButton(@NonNull final Context context, @NonNull final ViewGroup viewToAddTo) {
		final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The button is a square one quarter of the card's height.
		int  buttonSize               = mQuestionCard.getCardHeight() / 4;
		final ViewGroup.LayoutParams imageViewParams = new ViewGroup.LayoutParams(buttonSize, buttonSize);
		// The parent is passed only to resolve layout params, not to attach the view; the root of
		// this layout must be an ImageView for the casts below.
		mGoToWiqButton = inflater.inflate(R.layout.upload_text_question_buttons, viewToAddTo, false);
		
		final StateListDrawable state           = new StateListDrawable();
		final Drawable          drawableNormal  = FeoGraphicsHelper.getMaskDrawable(this, R.drawable.upload_pic_button_alpha, R.drawable.upload_pic_button, QkColorHelper.colorFromResource(context, R.color.writeTextQuestionChangeToImage));
		final Drawable          drawablePressed = FeoGraphicsHelper.getMaskDrawable(this, R.drawable.upload_pic_button_alpha, R.drawable.upload_pic_button_down, QkColorHelper.colorFromResource(context, R.color.writeTextQuestionChangeToImage));
		final Resources             resources       = context.getResources();
		// The pressed state must be added before the wildcard, because StateListDrawable uses the
		// first matching entry and the wildcard matches everything.
		state.addState(new int[] {android.R.attr.state_pressed}, drawablePressed);
		state.addState(StateSet.WILD_CARD, drawableNormal);
		mGoToWiqButton.setBackgroundDrawable(state);
		((ImageView) mGoToWiqButton).setImageDrawable(resources.getDrawable(R.drawable.upload_pic_button_2));
		((ImageView) mGoToWiqButton).setScaleType(ImageView.ScaleType.FIT_CENTER);
		mGoToWiqButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(final View v) {
				// Play a click sound
				SoundHandler.getInstance(WriteQuestionActivity.this).playSound(WriteQuestionActivity.this, SoundHandler.SOUND_CELL_CLICK);
				
				// The user id and the current form contents travel as extras, and this activity
				// then finishes, so the image-question form starts where this one left off.
				final Intent wiqIntent = new Intent(WriteQuestionActivity.this, WriteImageQuestionActivity.class);
				wiqIntent.putExtra(DatabaseHandler.KEY_USER_ID, user.getId());
				saveQuestionStateToIntent(wiqIntent);
				startActivity(wiqIntent);
				supportFinishAfterTransition();
			}
		});
		viewToAddTo.addView(mGoToWiqButton, imageViewParams);
		
		// Positioning needs measured sizes, which exist only after a layout pass, hence the global
		// layout listener.
		final ViewTreeObserver observer = mGoToWiqButton.getViewTreeObserver();
		// Below Honeycomb no listener is added, and the button keeps its default position, because
		// setX and setY need API 11.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				// Guards against running the positioning twice if removing the listener does not
				// take effect.
				private boolean isExecuted = false;
				@TargetApi(Build.VERSION_CODES.HONEYCOMB)
				@Override public void onGlobalLayout() {
					if (!isExecuted) {
						// An observer fetched earlier can stop being alive, and removing a
						// listener from a dead observer throws.
						if (observer.isAlive()) {                            // Really don't want a RuntimeException
							// API 16 renamed the removal method; the old name is the only one
							// available below it.
							if (Build.VERSION.SDK_INT < 16) {
								observer.removeGlobalOnLayoutListener(this);
							} else {
								observer.removeOnGlobalLayoutListener(this);
							}
						}
						isExecuted = true;
						
						// The button sits against the right screen edge, centred vertically on the
						// card: for a card at y 20 with height 400 and a button 100 tall, y = 20 +
						// 150 = 170.
						mGoToWiqButton.setX(screenWidth - mGoToWiqButton.getWidth());
						mGoToWiqButton.setY(mQuestionCard.getY() + (mQuestionCard.getHeight() - mGoToWiqButton.getHeight()) / 2);
						
						// The card gets equal side padding of 1.2 times the button's width (100
						// gives 120), so its content stays centred and clear of the overlapping
						// button.
						mQuestionCard.setPadding((int) (mGoToWiqButton.getWidth() * 1.2), mQuestionCard.getPaddingTop(), (int) (mGoToWiqButton.getWidth() * 1.2), mQuestionCard.getPaddingBottom());
					}
				}
			});
		}
	}
	
	/**
	 * Removes the underlines from URLSpans in a span, makes hyperlinks even more beautiful.
	 * @param urlSpan A Spannable where the underlines of the hyperlinks should be removed.
	 * @return The Spannable without underlines.
	 */
	private Spannable removeUnderlines(Spannable urlSpan) {
		// The given spannable is changed in place, and the same object is returned.
		URLSpan[] spans = urlSpan.getSpans(0, urlSpan.length(), URLSpan.class);
		
		for(URLSpan span : spans) {
			int    start = urlSpan.getSpanStart(span);
			int    end   = urlSpan.getSpanEnd(span);
			urlSpan.removeSpan(span);
			// The replacement keeps the URL and the exact start and end, so the link still opens
			// the same target.
			span = new URLSpanNoUnderline(span.getURL());
			urlSpan.setSpan(span, start, end, 0);
		}
		return urlSpan;
	}
	
	/**
	 * Collects one line per missing item into a single dialog message and stops there; the
	 * question is posted only when nothing is missing.
	 */
	private void forgotPopup() {
		// Values are trimmed, so a field holding only spaces counts as empty.
		String alternativeFour = mCorrect.getText().toString().trim();
		String alternativeOne  = mWrong1.getText().toString().trim();
		String alternativeTwo  = mWrong2.getText().toString().trim();
		String alternativeThree  = mWrong3.getText().toString().trim();
		final String questionName = mQuestionCard.getQuestionText().trim();
		final QkCategory category = mQuestionCard.getCategory();
		String errorMsg = "";
		
		final String questionMissingstr = getString(R.string.write_missing_question);
		final String stringAlternativeMissing = getString(R.string.write_missing_wrong);
		final String termsMissingstr = getString(R.string.write_missing_terms);
		final String categoryMissingstr = getString(R.string.write_missing_category);
		final String alternativeFourMissing = getString(R.string.write_missing_correct);
		
		if (alternativeFour.length() == 0) {
			errorMsg += alternativeFourMissing + "\n";
		}
		
		if (alternativeOne.length() == 0) {
			errorMsg += stringAlternativeMissing + "\n";
		}
		// Each empty wrong answer adds the same message again, so two empty wrong fields show it
		// twice.
		if (alternativeTwo.length() == 0) {
			errorMsg += stringAlternativeMissing + "\n";
		}
		
		if (alternativeThree.length() == 0) {
			errorMsg += stringAlternativeMissing + "\n";
		}

		if (category == null) {
			errorMsg += categoryMissingstr + "\n";
		}
		if (!termsCheckBox.isChecked()) {
			errorMsg += termsMissingstr + "\n";
		}
		
		if (questionName.length() <= MIN_QUESTION_LENGTH) {
			errorMsg += questionMissingstr + "\n";
		}
		
		final String errorHead = getString(R.string.general_missing);
		
		// Any collected message stops submission, and all the lines appear under the general
		// heading.
		if(errorMsg.length() > 0 || category == null) {
			QkHelper.showCustomOkDialog(this, errorHead, errorMsg);
			return;
		}
	
		// The category id and the user's string id and name are sent with the trimmed question and
		// the four trimmed answers.
		QkApiWrapper.getInstance(this).postQuestion(questionName, alternativeFour, alternativeOne, alternativeTwo, alternativeThree, category.getCategoryId(), user.getStringId(), user.getName()).enqueue(new QkErrorTriggersDialogCallback(this) {
			@Override
			protected void onApiSuccess(final JSONObject body) {
				// On success the card and all four answer fields are reset; the terms checkbox is
				// not touched here.
				mQuestionCard.resetText();
				mCorrect.setText("");
				mWrong1.setText("");
				mWrong2.setText("");
				mWrong3.setText("");
				
				// The user is saved only when the response contains a user object, and
				// saveUserRequest is given the whole body.
				final JSONObject userJson = body.optJSONObject("user");
				if (userJson != null)
					QkGaeJsonHelper.saveUserRequest(WriteQuestionActivity.this, body, dbHandler);
			}
			
			@Override
			protected void onErrorDialogDismissed() {
				// After an error dialog closes, the activity finishes and the entered text is
				// discarded.
				WriteQuestionActivity.this.supportFinishAfterTransition();
			}
		});
	}
	
	/**
	 * The terms flag and the category index are always written; each text value is written only
	 * when non-empty, so the receiver finds no key for blank fields. The question text is stored
	 * untrimmed.
	 */
	private void saveQuestionStateToIntent(final @NonNull Intent wiqIntent) {
		wiqIntent.putExtra(WriteImageQuestionActivity.KEY_ACCEPTED_CONDITIONS, termsCheckBox.isChecked());
		if(!TextUtils.isEmpty(mQuestionCard.getQuestionText()))
			wiqIntent.putExtra(WriteImageQuestionActivity.KEY_QUESTION_TEXT, mQuestionCard.getQuestionText());
		final int categoryIndex = mQuestionCard.getCategoryIndex();
		wiqIntent.putExtra(WriteImageQuestionActivity.KEY_CATEGORY_INDEX, categoryIndex);
		if(!TextUtils.isEmpty(mCorrect.getText()))
			wiqIntent.putExtra(WriteImageQuestionActivity.KEY_ANSWER_CORRECT, mCorrect.getText().toString());
		if(!TextUtils.isEmpty(mWrong1.getText()))
			wiqIntent.putExtra(WriteImageQuestionActivity.KEY_ANSWER_WRONG_1, mWrong1.getText().toString());
		if(!TextUtils.isEmpty(mWrong2.getText()))
			wiqIntent.putExtra(WriteImageQuestionActivity.KEY_ANSWER_WRONG_2, mWrong2.getText().toString());
		if(!TextUtils.isEmpty(mWrong3.getText()))
			wiqIntent.putExtra(WriteImageQuestionActivity.KEY_ANSWER_WRONG_3, mWrong3.getText().toString());
	}

	
	/**
	 * {@inheritDoc}
	 */
	@Override public void onClick(final View v) {
		// Only the submit button is handled here; the image-question button and the action bar
		// icon have their own listeners.
		final int id = v.getId();
		
		if (id == R.id.submitQuestionButton) {
			forgotPopup();
		}
	}
	
	@Override public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {}
	
	@Override public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {}
	
	@Override public void afterTextChanged(final Editable s) {}
	
	/**
	 * Calls super.updateDrawState first so the link colour is applied, then switches the underline
	 * off; in the other order the super call would turn the underline back on.
	 */
	private class URLSpanNoUnderline extends URLSpan {
		public URLSpanNoUnderline(String url) {
			super(url);
		}
		@Override public void updateDrawState(TextPaint ds) {
			super.updateDrawState(ds);
			ds.setUnderlineText(false);
		}
	}
}
