/*
 * Feeds a list of submitted user questions into a list view, each row a question card. A card
 * shows the question text, four answer alternatives with percentage bars, a category label, a star
 * rating and a status area chosen by the question type. The adapter keeps the list it was given
 * and wraps it with an optional header from its base class and an optional footer, shifting
 * positions so data rows are indexed from zero. Each row is built once by ViewHolder, cached on
 * the row's tag and refilled by render on every bind. Row and cancel taps reach
 * OnQuestionListClickListener through the position stored on the tapped view.
 */
package se.brisatra.quizkampen.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewGroup.MarginLayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import se.brisatra.quizkampen.act.game.AlternativeButtons.StatsHolder;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.DpHelper;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.helpers.ProductHelper;
import se.brisatra.quizkampen.models.QkCategory;
import se.brisatra.quizkampen.models.QkCqmQuestion;
import se.brisatra.quizkampen.models.QkQuestion;
import se.brisatra.quizkampen.models.QkStats;
import se.brisatra.quizkampen.views.ImageShrinkTitleButton2;
import se.brisatra.quizkampen.views.QuestionCardFactory;
import se.brisatra.quizkampen.views.StarsView;

public class CqmQuestionListAdapter extends QkListAdapter<QkCqmQuestion> {
	private int screenWidth;
	/**
	 * The same list is handed to the superclass and kept here, so the click listeners and render
	 * index into exactly what the adapter reports.
	 */
	private ArrayList<QkCqmQuestion> data;
	private View qkFooterView;
	
	private OnQuestionListClickListener onListClickListener;
	/**
	 * Height in pixels given to the stars view in every row: 65% of the approved-stamp drawable's
	 * intrinsic height, computed once in the constructor.
	 */
	private int starsHeight;

	/**
	 * Shared by every row and placed on each row root. It reads the position that render stored on
	 * the view, so it only works after render has run for that row. It clears every question's
	 * expanded flag and then sets the tapped one to the opposite of its old value, so at most one
	 * row is open. Example: if row 2 is open and row 2 is tapped, all rows end up closed; if row 4
	 * is tapped instead, only row 4 is open. notifyDataSetChanged makes each visible row re-run
	 * collapseOrExpand.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int position = (Integer) v.getTag(R.id.TAG_POSITION);
			QkCqmQuestion q = data.get(position);
			boolean newState = !q.expanded;
			for(QkCqmQuestion c : data) {
				c.expanded = false;
			}
			q.expanded = newState;
			notifyDataSetChanged();
			if(onListClickListener != null) {
				onListClickListener.onQuestionListClick(q);
			}
		}
	};
	
	/**
	 * Shared by every row's cancel button. It only reports the question at the stored position to
	 * the listener and does not change any data itself.
	 */
	private View.OnClickListener onCancelClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int position = (Integer) v.getTag(R.id.TAG_POSITION);
			QkCqmQuestion q = data.get(position);
			if(onListClickListener != null) {
				onListClickListener.onCancelQuestionListClick(q);
			}
		}
	};
	
	public CqmQuestionListAdapter(Context context, ArrayList<QkCqmQuestion> data, OnQuestionListClickListener listener, int screenWidth) {
		super(context, 0, data);
		this.data = data;
		this.screenWidth = screenWidth;
		// Scales the stamp drawable's intrinsic height to 65%. Example: a stamp 100 px high gives
		// rows a 65 px stars view.
		starsHeight = (int) (context.getResources().getDrawable(R.drawable.questions_approved_stamp).getIntrinsicHeight() * 0.65f);
		onListClickListener = listener;
	}
	
	private boolean isLastPosition(int position) {
		return position == getCount()-1;
	}
	
	/**
	 * An empty list yields zero rows, so the header and footer are hidden until there is data.
	 * Otherwise each one adds a row. Example: header, footer and 3 questions give 5 rows, with the
	 * header at 0, questions at 1 to 3 and the footer at 4.
	 */
	@Override
	public int getCount() {
		int count = getQkCount();
		if(count == 0) {
			return count;
		}
		if(isUsingHeaderView()) {
			count++;
		}
		if(isUsingFooterView()) {
			count++;
		}
		return count;
	}

	/**
	 * The header and footer get fixed ids one and two below Long.MAX_VALUE, apart from the
	 * question ids used for data rows. The position is moved past the header first, so the footer
	 * test compares against the question count.
	 */
	@Override
	public long getItemId(int position) {
		if(isUsingHeaderView()) {
			if(position == 0) {
				return 9223372036854775806L;
			}
			position--;
		}
		if(isUsingFooterView() && position == getQkCount()) {
			return 9223372036854775805L;
		}
		return getQkItemId(position);
	}

	/**
	 * The header's view type is the first number after the data types, which is 1 here. The footer
	 * takes the next one: 2 with a header, 1 without. These agree with getViewTypeCount. Data
	 * positions are shifted past the header before they reach getQkItemViewType.
	 */
	@Override
	public int getItemViewType(int position) {
		if(isUsingHeaderView() || isUsingFooterView()) {
			if(isUsingHeaderView()) {
				if(position == 0) {
					return getQkViewTypeCount();
				}
			}
			if(isUsingFooterView()) {
				if(isLastPosition(position)) {
					return getQkViewTypeCount() + (isUsingHeaderView() ? 1 : 0);
				}
			}
			if(isUsingHeaderView()) {
				position--;
			}
		}
		return getQkItemViewType(position);
	}

	@Override
	public int getQkCount() {
		return data.size();
	}

	/**
	 * Positions past the end are clamped to the last question, so an overshooting index returns
	 * the last id instead of reading out of range.
	 */
	@Override
	public long getQkItemId(int position) {
		return data.get(Math.min(position, data.size()-1)).questionId;
	}

	@Override
	public int getQkItemViewType(int position) {
		return 0;
	}

	@Override
	public int getQkViewTypeCount() {
		return 1;
	}

	/**
	 * The header and footer views are returned as they are and never recycled. For data rows, a
	 * fresh view is inflated only when none is offered, and render then refills either kind.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(isUsingHeaderView() || isUsingFooterView()) {
			if(isUsingHeaderView()) {
				if(position == 0) {
					return qkHeaderView;
				}
			}
			if(isUsingFooterView()) {
				if(isLastPosition(position)) {
					return qkFooterView;
				}
			}
			if(isUsingHeaderView()) {
				position--;
			}
		}
		if(convertView == null) {
			convertView = inflateQkListView(position, layoutInflater, parent);
		}
		renderQkListView(position, convertView, parent);
		return convertView;
	}

	/**
	 * One type for data rows plus one each for a header and a footer that are in use, so the count
	 * changes when setQkFooterView is called.
	 */
	@Override
	public int getViewTypeCount() {
		int count = getQkViewTypeCount();
		if(isUsingHeaderView()) {
			count += 1;
		}
		if(isUsingFooterView()) {
			count += 1;
		}
		return count;
	}

	@Override
	public View inflateQkListView(int position, LayoutInflater inflater,
			ViewGroup parent) {
		return inflater.inflate(R.layout.your_question_stats_list_item, parent, false);
	}
	
	public boolean isUsingFooterView() {
		return qkFooterView != null;
	}
	
	/**
	 * ViewHolder.from builds the holder on the first use of a row view and reuses it after that.
	 * The question passed to from only matters on that first build.
	 */
	@Override
	public void renderQkListView(int position, View convertView, ViewGroup parent) {
		QkCqmQuestion q = data.get(position);
		ViewHolder viewHolder = ViewHolder.from(convertView,q,onClickListener,onCancelClickListener,screenWidth,starsHeight);
		viewHolder.render(q,position);
	}
	
	/**
	 * Holds the widgets of one question row. The constructor builds the parts that never change,
	 * such as the stars view, the category label, the four alternatives and the cancel button.
	 * render then updates the values for whichever question the row is showing.
	 */
	public static class ViewHolder {
		public View root;
		private ImageView approvedImage;
		public TextView questionText;
		private TextView labelWrapper;
		private ViewGroup submittedInformation;
		private ViewGroup approvedInformation;
		private StarsView starsView;
		public List<QuestionsAlternativeWrapper> questionAlternatives;
		private ProgressBar reviewProgress;
		private ImageShrinkTitleButton2 cancelSubmission;
		private ViewGroup collapsable;
		private ImageView collapsableIndicator;
		private TextView noRating;
		private ViewGroup ratingContainer;
		
		/**
		 * The width argument is the screen width, and it sets the sizes: corner radius, category
		 * label, a stars margin of 5% of the width, and a cancel button half as wide.
		 */
		public ViewHolder(View root, QkCqmQuestion q,OnClickListener clickListener, OnClickListener cancelClickListener, int width, int starsHeight) {
			this.root = root;
			ViewGroup ll = (ViewGroup) root.findViewById(R.id.questionCard);
			int cornerRadius = (int) QuestionCardFactory.getCardCornerRadius(width);
			ll.setBackgroundDrawable(new QuestionCardDrawable(cornerRadius,0xfff6f6f6,0xffc8c8c8));
			
			approvedInformation = (LinearLayout) root.findViewById(R.id.approvedInformation);
			submittedInformation = (LinearLayout) root.findViewById(R.id.submissionInformation);
			ratingContainer = (ViewGroup) root.findViewById(R.id.ratingContainer);
			noRating = (TextView) root.findViewById(R.id.noRatingText);
			noRating.setText(R.string.workshop_no_rating_available);
			noRating.setTypeface(FeoGraphicsHelper.getDefaultFont(root.getContext()));
			float textSize = FeoGraphicsHelper.getStyledAttributePixelSize(root.getContext(), R.attr.font_size_nickname);
			noRating.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			FeoGraphicsHelper.addMiguelStyle3(noRating);
			
			starsView = new StarsView(root.getContext(), null);
			starsView.setCenter(false);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, starsHeight);
			lp.gravity = Gravity.CENTER_VERTICAL;
			lp.setMargins(0, 0, (int)(width*0.05f), 0);
			ratingContainer.addView(starsView,lp);
			
			FrameLayout categoryWrapper = (FrameLayout) root.findViewById(R.id.categoryWrapper);
			// The label is first made for the row's first question. It is stored under
			// TAG_CELL_TYPE so render can tell later when a recycled row needs a different
			// category.
			QkCategory category = QkQuestion.categoryFromId(root.getContext(), q.catId);
			category.setName(q.categoryName);
			labelWrapper = QuestionCardFactory.getCategoryLabel(root.getContext(), width,category);
			labelWrapper.setTag(R.id.TAG_CELL_TYPE, q.catId);
			categoryWrapper.addView(labelWrapper);
			
			questionText = (TextView) root.findViewById(R.id.questionText);
			approvedImage = (ImageView) root.findViewById(R.id.approvedImage);
			MarginLayoutParams questionTextParams = (MarginLayoutParams) questionText.getLayoutParams();
			// Pushes the question text below the category label. Example: with width 1000 the
			// label height is 90 and the top margin is 135.
			int labelHeight = (int) (width*0.09f);
			int totalHeight = (int) (labelHeight * 1.5f);
			questionTextParams.setMargins(0, totalHeight, 0, 0);
			
			QuestionCardFactory.addQuestionTextStyle(root.getContext(), questionText, width);
			questionAlternatives = new ArrayList<QuestionsAlternativeWrapper>();
			// Only the first wrapper is built with the flag argument set. It is the one render
			// later fills with the correct answer, so the correct alternative gets its own
			// background colour.
			questionAlternatives.add(new QuestionsAlternativeWrapper(root.getContext(),true));
			questionAlternatives.add(new QuestionsAlternativeWrapper(root.getContext(),false));
			questionAlternatives.add(new QuestionsAlternativeWrapper(root.getContext(),false));
			questionAlternatives.add(new QuestionsAlternativeWrapper(root.getContext(),false));
			
			collapsable = (ViewGroup) root.findViewById(R.id.collapsable);
			collapsableIndicator = (ImageView) root.findViewById(R.id.collapsableIndicator);

			reviewProgress = (ProgressBar) root.findViewById(R.id.reviewProgress);
			int bgColor = root.getContext().getResources().getColor(R.color.questions_review_progress_bg);
			int color = root.getContext().getResources().getColor(R.color.questions_review_progress_fg);
			reviewProgress.setBackgroundDrawable(getBarBg(bgColor));
			reviewProgress.setProgressDrawable(getProgressBar(color));
			
			int cancelButtonWidth = (int) (width*0.5f);
			// The cancel button is half the screen width, and its text is capped at a ninth of
			// that. Example: width 1000 gives a 500 px button with text up to 55 px.
			cancelSubmission = new ImageShrinkTitleButton2(root.getContext(), root.getContext().getString(R.string.workshop_cancel_submission), null, cancelButtonWidth, R.drawable.questions_cancel_button_selector, R.drawable.questions_cancel_button_down, false);
			cancelSubmission.setOnClickListener(cancelClickListener);
			cancelSubmission.setMaxSizeOfText(cancelButtonWidth/9);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
			submittedInformation.addView(cancelSubmission,layoutParams);
			
			// Half the rectangle radius dimension is used as the spacing around each alternative
			// and between the two rows of alternatives.
			int margin = (int) (root.getContext().getResources().getDimension(R.dimen.qk_rectangle_radius) / 2.0f);
			
			// Alternatives are laid out as two rows of two
			LinearLayout container = new LinearLayout(root.getContext());
			container.setOrientation(LinearLayout.HORIZONTAL);
			for(int i = 0; i < 2; i++) {
				// Zero requested width with weight 1 is not used here: WRAP_CONTENT plus weight 1
				// splits the leftover space equally, so the two alternatives in a row share it
				// evenly.
				LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT,1.0f);
				p.setMargins(margin, margin, margin, margin);
				container.addView(questionAlternatives.get(i),p);
			}
			
			LinearLayout container2 = new LinearLayout(root.getContext());
			container2.setOrientation(LinearLayout.HORIZONTAL);
			for(int i = 2; i < 4; i++) {
				LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT,1.0f);
				p.setMargins(margin, margin, margin, margin);
				container2.addView(questionAlternatives.get(i),p);
			}
			
			LinearLayout questionAlternativesContainer = (LinearLayout) root.findViewById(R.id.questionAlternatives);
			LinearLayout.LayoutParams paramsContainer = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
			paramsContainer.setMargins(0, 0, 0, margin);
			questionAlternativesContainer.addView(container,paramsContainer);
			questionAlternativesContainer.addView(container2);
			
			this.root.setOnClickListener(clickListener);
		}
		
		/**
		 * Reuses the holder stored under TAG_VIEWHOLDER when there is one. Otherwise it builds a
		 * new holder and stores it, so the costly constructor runs once per recycled row view.
		 */
		public static ViewHolder from(View view, QkCqmQuestion q,OnClickListener clickListener,OnClickListener cancelClickListener, int width, int starsHeight) {
			Object object = view.getTag(R.id.TAG_VIEWHOLDER);
			ViewHolder viewHolder;
			if(object instanceof ViewHolder) {
				viewHolder = (ViewHolder) object;
			}
			else {
				viewHolder = new ViewHolder(view,q,clickListener,cancelClickListener,width,starsHeight);
				view.setTag(R.id.TAG_VIEWHOLDER,viewHolder);
			}
			return viewHolder;
		}

		private Drawable getBarBg(int color) {
			// Each of the eight values is one corner radius of 2 px, given as an x and y pair for
			// each of the four corners.
			float[] radii = new float[] { 2f, 2f, 2f, 2f, 2f, 2f, 2f, 2f};
			ShapeDrawable shape = new ShapeDrawable(new RoundRectShape(radii, null, null));
			shape.getPaint().setColor(color);
			return shape;
		}

		private ClipDrawable getProgressBar(int color) {
			// Clipping from the left, horizontally, shows a share of the bar that matches the
			// progress bar's level, so the filled part grows from the left edge.
			return new ClipDrawable(getBarBg(color), Gravity.LEFT, ClipDrawable.HORIZONTAL);
		}
		
		public void collapse() {
			collapsableIndicator.setImageResource(R.drawable.questions_arrow_expand);
			collapsable.setVisibility(View.GONE);
		}
		
		/**
		 * Changes the views only when the question's flag differs from what is currently visible.
		 * This avoids resetting the indicator image on every rebind when nothing changed.
		 */
		public void collapseOrExpand(QkCqmQuestion q) {
			boolean currentVisibility = collapsable.getVisibility() == View.VISIBLE;
			boolean shouldChange = q.expanded != currentVisibility;
			if(shouldChange) {
				if(q.expanded) {
					expand();
				}
				else {
					collapse();
				}
			}
		}
		
		public void expand() {
			collapsableIndicator.setImageResource(R.drawable.questions_arrow_collapse);
			collapsable.setVisibility(View.VISIBLE);
		}
		
		public View render(QkCqmQuestion q, int position) {
			// The position is stored on both clickable views so the shared listeners can find this
			// row's question in the adapter's list.
			cancelSubmission.setTag(R.id.TAG_POSITION,position);
			root.setTag(R.id.TAG_POSITION,position);
			questionText.setText(q.question);
			// Hidden here first, so a recycled row that showed a submitted question does not keep
			// the cancel area when it shows another type.
			submittedInformation.setVisibility(View.GONE);

			collapseOrExpand(q);
			
			// The label's colour banner is rebuilt only when the row moves to a different category
			// id, which avoids a new mask drawable on every bind.
			if((Integer)labelWrapper.getTag(R.id.TAG_CELL_TYPE) != q.catId) {
				labelWrapper.setTag(R.id.TAG_CELL_TYPE, q.catId);
				QkCategory category = QkQuestion.categoryFromId(root.getContext(), q.catId);
				category.setName(q.categoryName);
				int color = category.getColorFromPredefinedDefinition(root.getContext()); 
				Drawable bg = FeoGraphicsHelper.getMaskDrawable(root.getContext(), R.drawable.card_banner_mask, R.drawable.card_banner, color);
				labelWrapper.setText(q.categoryName);
				labelWrapper.setBackgroundDrawable(bg);
			}
			switch(q.type) {
			// Type 2 shows the review progress and the cancel button. The progress is scaled to a
			// 0 to 1000 range, so a progress of 0.42 fills 420 of 1000.
			case 2:
				approvedInformation.setVisibility(View.GONE);
				submittedInformation.setVisibility(View.VISIBLE);
				int progress = (int) (q.progress*1000);
				reviewProgress.setMax(1000);
				reviewProgress.setProgress(progress);
				break;
			// Type 3 hides both the approval stamp and the submission area.
			case 3:
				approvedInformation.setVisibility(View.GONE);
				submittedInformation.setVisibility(View.GONE);
				break;
			// Type 1 and any unknown type show the approval stamp. It is tinted with the
			// crowd-approved colour or the editor-approved colour, depending on q.crowdApproved.
			case 1:
			default:
				submittedInformation.setVisibility(View.GONE);
				approvedInformation.setVisibility(View.VISIBLE);
				int color = q.crowdApproved ? root.getContext().getResources().getColor(R.color.questions_crowd_approved) : root.getContext().getResources().getColor(R.color.questions_editor_approved);
				Drawable maskDrawable = FeoGraphicsHelper.getMaskDrawable(root.getContext(), R.drawable.questions_approved_stamp_alpha, R.drawable.questions_approved_stamp, color);
				approvedImage.setImageDrawable(maskDrawable);
				break;
			}
			
			questionAlternatives.get(0).setText(q.correct);
			questionAlternatives.get(1).setText(q.wrong1);
			questionAlternatives.get(2).setText(q.wrong2);
			questionAlternatives.get(3).setText(q.wrong3);
			// With no stats, each alternative's percentage bar is hidden.
			if(q.stats == null) {
				questionAlternatives.get(0).setQuestionStats(null,0);
				questionAlternatives.get(1).setQuestionStats(null,0);
				questionAlternatives.get(2).setQuestionStats(null,0);
				questionAlternatives.get(3).setQuestionStats(null,0);
			}
			else {
				final QkStats stats = q.stats;
				ArrayList<StatsHolder> list = new ArrayList<StatsHolder>();
				list.add(new StatsHolder(0,stats.correctAnswerPercent));
				list.add(new StatsHolder(1,stats.wrong1AnswerPercent));
				list.add(new StatsHolder(2,stats.wrong2AnswerPercent));
				list.add(new StatsHolder(3,stats.wrong3AnswerPercent));
				// Sort descending so each alternative's rank picks its stats color
				Collections.sort(list, new Comparator<StatsHolder>() {
					@Override
					public int compare(StatsHolder lhs, StatsHolder rhs) {
						return rhs.value - lhs.value;
					}
				});
				int indexCorrect = 0;
				int indexWrong1 = 1;
				int indexWrong2 = 2;
				int indexWrong3 = 3;
				
				// Turns the sorted order into a rank for each alternative. Example: correct 50,
				// wrong1 20, wrong2 25 and wrong3 5 sort as correct, wrong2, wrong1, wrong3. That
				// gives ranks 0, 2, 1 and 3, so correct gets stats1, wrong2 stats2, wrong1 stats3
				// and wrong3 stats4.
				for(int i = 0; i < list.size(); i++) {
					StatsHolder h = list.get(i);
					switch(h.altIndex) {
					case 0:
						indexCorrect = i;
						break;
					case 1:
						indexWrong1 = i;
						break;
					case 2:
						indexWrong2 = i;
						break;
					case 3:
						indexWrong3 = i;
						break;
					}
				}
				
				questionAlternatives.get(0).setQuestionStats(q.stats.correctAnswerPercent,indexCorrect);
				questionAlternatives.get(1).setQuestionStats(q.stats.wrong1AnswerPercent,indexWrong1);
				questionAlternatives.get(2).setQuestionStats(q.stats.wrong2AnswerPercent,indexWrong2);
				questionAlternatives.get(3).setQuestionStats(q.stats.wrong3AnswerPercent,indexWrong3);
			}
			
			// A NaN star value means no rating, so the "no rating" text replaces the stars.
			if(!Double.isNaN(q.stars.doubleValue())) {
				noRating.setVisibility(View.GONE);
				starsView.setStars(q.stars.floatValue());
				ratingContainer.setVisibility(View.VISIBLE);
			}
			else {
				ratingContainer.setVisibility(View.GONE);
				noRating.setVisibility(View.VISIBLE);
			}
			return root;
		}
		
	}
	
	/**
	 * Receives row taps after the expanded flags have been updated, and cancel-button taps with no
	 * change to the data.
	 */
	public static interface OnQuestionListClickListener {
		public void onQuestionListClick(QkCqmQuestion q);
		public void onCancelQuestionListClick(QkCqmQuestion q);
	}

	/**
	 * Passing null removes the footer. Either way the row count, the view types and the view type
	 * count reported by the adapter change.
	 */
	public void setQkFooterView(View qkFooterView) {
		this.qkFooterView = qkFooterView;
	}
	
	/**
	 * Stacks one answer alternative above its percentage bar. The bar is placed a quarter of the
	 * list top margin dimension below the alternative.
	 */
	public static class QuestionsAlternativeWrapper extends LinearLayout {

		public QuestionsAlternativeWrapper(Context context,
				boolean indicateFlag) {
			super(context);
			setOrientation(LinearLayout.VERTICAL);
			
			// The fixed ratio makes each alternative's height about 55% of its measured width. See
			// onMeasure.
			questionsAlternative = new QuestionsAlternative(context, 0.55263156f, indicateFlag);
			questionStats = new QuestionAlternativeStats(context);


			addView(questionsAlternative);
			float margin5 = getContext().getResources().getDimension(R.dimen.qk_list_top_margin) / 4.0f;
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			lp.setMargins(0, (int)margin5, 0, 0);
			addView(questionStats,lp);
		}
		public void setText(String text) {
			questionsAlternative.setText(text);
		}

		public void setShowOpponentAnswer(String username) {
			questionsAlternative.showOpponentAnswer(username);
		}
		
		public void setShowYourAnswer() {
			questionsAlternative.showYourAnswer();
		}
		
		public void showFlag() {
			questionsAlternative.showFlag();
		}
		
		/**
		 * A null percent hides the bar. Otherwise the index is the alternative's rank and picks
		 * its colour.
		 */
		public void setQuestionStats(Integer percent, int index) {
			if(percent == null) {
				questionStats.setVisibility(View.GONE);
			}
			else {
				questionStats.setVisibility(View.VISIBLE);
				questionStats.setText(percent, index);
			}
		}
		
		public QuestionAlternativeStats questionStats;
		public QuestionsAlternative questionsAlternative;
	}
	
	/**
	 * Draws a full-size background rectangle and, on top, a foreground rectangle whose width is
	 * the given share of the bounds. Both paints start with the constructor colour, and setPercent
	 * replaces only the foreground colour.
	 */
	private static class QuestionCardStatsDrawable extends Drawable {
		private Paint bgPaint;
		private Paint fgPaint;
		private RectF rect;
		private RectF pRect;
		private float percent;
		private int r;
		
		public QuestionCardStatsDrawable(int color) {
			fgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			fgPaint.setColor(color);
			
			bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			bgPaint.setColor(color);
		}
		
		/**
		 * Waits until bounds are known. A percent set before layout is applied when onBoundsChange
		 * runs. Example: a width of 200 and a percent of 0.42 give an 84 px wide fill starting at
		 * the left edge.
		 */
		private void updatePercentRect() {
			if(rect != null) {
				if(pRect == null) {
					pRect = new RectF();
				}
				pRect.set(0.0f,0.0f,rect.width() * percent,rect.height());
			}
		}
		
		@Override
		public void draw(Canvas canvas) {
			canvas.drawRect(rect,bgPaint);
			canvas.drawRect(pRect,fgPaint);
		}

		@Override
		public int getOpacity() {
			return PixelFormat.TRANSLUCENT;
		}
		
		@Override
		protected void onBoundsChange(Rect bounds) {
			super.onBoundsChange(bounds);
			rect = new RectF(bounds);
			updatePercentRect();
		}
		
		@Override
		public void setAlpha(int alpha) {
		}

		@Override
		public void setColorFilter(ColorFilter cf) {
		}
		
		public  void setPercent(float percent, int color) {
			this.percent = percent;
			fgPaint.setColor(color);
			updatePercentRect();
			invalidateSelf();
		}

	}
	
	
	/**
	 * Percentage bar under an alternative: a background drawable filled to the percent, with the
	 * number text placed at the right edge.
	 */
	public static class QuestionAlternativeStats extends FrameLayout {
		private QuestionCardStatsDrawable bg;
		private TextView stats;
		
		public QuestionAlternativeStats(Context context) {
			super(context);
			bg = new QuestionCardStatsDrawable(Color.parseColor("#20000000"));
			
			this.setBackgroundDrawable(bg);
			
			float fontSize = FeoGraphicsHelper.getStyledAttributePixelSize(getContext(), R.attr.font_size_tiny) / 1.25f;
			
			stats = new TextView(context);
			stats.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
			FeoGraphicsHelper.addMiguelStyle3(stats);
			
			FrameLayout.LayoutParams p = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			p.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
			addView(stats,p);
		}
		
		/**
		 * Ranks 0 to 3 map to stats1 to stats4, and any other index falls back to stats1. Example:
		 * percent 42 at rank 2 shows "42%", fills 0.42 of the width and uses stats3.
		 */
		public void setText(Integer percent, int index) {
			stats.setText(String.format("%d%%", percent));
			
			int color;
			switch(index) {
			case 1:
				color = getResources().getColor(R.color.stats2);
				break;
			case 2:
				color = getResources().getColor(R.color.stats3);
				break;
			case 3:
				color = getResources().getColor(R.color.stats4);
				break;
			case 0:
			default:
				color = getResources().getColor(R.color.stats1);
				break;
			}
			
			float p = percent / 100.0f;
			bg.setPercent(p, color);
		}
	}
	
	
	/**
	 * One answer tile. The text fills the tile, with optional "your answer" text at the top left,
	 * a flag or an opponent name at the bottom right, and a background colour chosen by
	 * indicateFlag.
	 */
	public static class QuestionsAlternative extends FrameLayout {
		private float aspectRatio;
		private TextView alternativeText;
		private ImageView flagView;
		private TextView yourAnswerText;
		private TextView opponentAnswerText;
		
		public QuestionsAlternative(Context context, float aspectRatio, boolean indicateFlag) {
			super(context);
			this.aspectRatio = aspectRatio;
			
			alternativeText = new TextView(context);
			alternativeText.setGravity(Gravity.CENTER);
			FeoGraphicsHelper.addMiguelStyle1(alternativeText);
			// In the PIXDUEL product the answer text is drawn in white.
			if(ProductHelper.getProduct(context) == ProductHelper.PRODUCT_PIXDUEL) {
				alternativeText.setTextColor(Color.WHITE);
			}
			FrameLayout.LayoutParams alternativeTextParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			alternativeTextParams.gravity = Gravity.CENTER;
			addView(alternativeText,alternativeTextParams);
			
			yourAnswerText = new TextView(context);
			yourAnswerText.setGravity(Gravity.CENTER);
			FeoGraphicsHelper.addMiguelStyle1(yourAnswerText);
			FrameLayout.LayoutParams yourAnswerParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			yourAnswerParams.leftMargin = DpHelper.asIntPixels(3,getContext());
			
			yourAnswerText.setTextColor(0xaaffffff);
			yourAnswerText.setTextSize(11);
			yourAnswerText.setText(R.string.monthly_quiz_your_answer);
			yourAnswerText.setShadowLayer(0, 0, 0, 0);
			
			yourAnswerText.setVisibility(View.GONE);
			addView(yourAnswerText,yourAnswerParams);
			
			flagView = new ImageView(getContext());
			Bitmap flagSmall = BitmapFactory.decodeResource(context.getResources(), R.drawable.flag_small);
			
			// The flag bitmap is scaled to 20 dp wide with its height set by the source image's
			// aspect ratio. Example: a 40 by 30 source at 20 dp = 40 px becomes 40 by 30.
			int desiredWidth = DpHelper.asIntPixels(20.0f, context);
			double aspect = flagSmall.getHeight() / (double)flagSmall.getWidth();
			int desiredHeight = (int) (desiredWidth*aspect);
			
			Bitmap bitmap = Bitmap.createScaledBitmap(flagSmall, desiredWidth, desiredHeight, false);
			flagView.setImageBitmap(bitmap);
			flagView.setVisibility(View.GONE);
			FrameLayout.LayoutParams flagParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			flagParams.rightMargin = DpHelper.asIntPixels(4,getContext());
			flagParams.bottomMargin = DpHelper.asIntPixels(4,getContext());
			flagParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
			addView(flagView,flagParams);
			
			opponentAnswerText = new TextView(context);
			FeoGraphicsHelper.addMiguelStyle1(opponentAnswerText);
			yourAnswerParams.leftMargin = DpHelper.asIntPixels(3,getContext());
			
			opponentAnswerText.setTextColor(0xaaffffff);
			opponentAnswerText.setTextSize(11);
			opponentAnswerText.setShadowLayer(0, 0, 0, 0);
			
			opponentAnswerText.setVisibility(View.GONE);
			// The opponent name reuses the flag's layout parameters, so it sits in the same
			// bottom-right spot. showFlag and showOpponentAnswer each hide the other.
			addView(opponentAnswerText,flagParams);
			
			int cornerRadius = (int) context.getResources().getDimension(R.dimen.qk_rectangle_radius);
			// The background colour depends only on indicateFlag, which is set for the
			// correct-answer tile.
			if(indicateFlag) {
				setBackgroundDrawable(new QuestionCardDrawable(cornerRadius, 0xff7FC13A, 0xff7FC13A));
			}
			else {
				setBackgroundDrawable(new QuestionCardDrawable(cornerRadius, 0xff434343, 0xff434343));
			}
		}
		
		public void setText(String text) {
			alternativeText.setText(text);
		}
		
		public void showYourAnswer() {
			yourAnswerText.setVisibility(View.VISIBLE);
		}
		
		public void showFlag() {
			flagView.setVisibility(View.VISIBLE);
			opponentAnswerText.setVisibility(View.GONE);
		}
		
		public void showOpponentAnswer(String username) {
			opponentAnswerText.setText(username);
			opponentAnswerText.setVisibility(View.VISIBLE);
			flagView.setVisibility(View.GONE);
		}
		
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int width = MeasureSpec.getSize(widthMeasureSpec);
			int height = (int) (width*aspectRatio);
			super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		}
	}
}
