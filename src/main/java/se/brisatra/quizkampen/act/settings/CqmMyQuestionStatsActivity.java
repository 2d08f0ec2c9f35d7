/*
 * Shows the user's own submitted quiz questions in two tabs: approved questions (editor-approved
 * and crowd-approved) and pending questions (awaiting review and rejected). Each of the four
 * question types has its own list, adapter, load-more footer, page counter and in-flight flag, all
 * held in arrays indexed by the TYPE_ constants. The two adapters of a tab are joined in a
 * MergeListAdapter, which is set on one shared ListView inside a SwipeRefreshLayout. Switching
 * tabs or swiping calls fillData, which reloads page 1 of both types of the active tab. Each
 * request's callback appends results, updates the load-more button and, once no type is still
 * loading, adds or removes the empty-result footer.
 */
package se.brisatra.quizkampen.act.settings;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.StateSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import se.brisatra.quizkampen.act.base.QkBackgroundActivity;
import se.brisatra.quizkampen.adapters.CqmQuestionListAdapter;
import se.brisatra.quizkampen.adapters.MergeListAdapter;
import se.brisatra.quizkampen.adapters.QkCqmHeaderView;
import se.brisatra.quizkampen.adapters.QkPaddingView;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.callback.QkErrorDialogAgnosticErrorTriggersDialogCallback;
import se.brisatra.quizkampen.connection.client.QkApiWrapper;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.dialogs.custom.CustomDialog;
import se.brisatra.quizkampen.helpers.DpHelper;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.models.QkCqmQuestion;
import se.brisatra.quizkampen.views.ImageShrinkTitleButton2;

public class CqmMyQuestionStatsActivity extends QkBackgroundActivity {
	
	public static final int TAB_SUBMITTED = 1;
	public static final int TAB_APPROVED = 0;
	
	/**
	 * Indexed by TAB_APPROVED and TAB_SUBMITTED, so those constants must stay 0 and 1.
	 */
	private MergeListAdapter[] mergeListAdapters = new MergeListAdapter[2];
	private int currentActiveTab = TAB_APPROVED;
	public static final int TYPE_EDITOR = 0;
	public static final int TYPE_CROWD = 1;
	public static final int TYPE_SUBMITTED = 2;
	public static final int TYPE_REJECTED = 3;
	private static final int types = 4;
	// Id used to find the load-more button inside its wrapper layout
	private static final int BUTTON_LOAD_MORE_ID = 218125;
	/**
	 * This array and the three after it are indexed by the TYPE_ constants; types must stay one
	 * more than the largest TYPE_ value.
	 */
	private ArrayList<QkCqmQuestion>[] questions = new ArrayList[types];
	private CqmQuestionListAdapter[] questionAdapter = new CqmQuestionListAdapter[types];
	/**
	 * Per-type flag that stops a second request for the same type while one is still running.
	 */
	private boolean[] refreshing;
    /**
     * Per-type page number sent with the next request; it starts at 1 and goes up by one after
     * each successful load.
     */
    private int[] nextPage;
    /**
     * A page holding exactly this many parsed questions is treated as full, so the load-more
     * button is shown.
     */
    public static final int MAX_PAGINATION_SIZE = 100;
    private ListView listView;
	private View noResultView;
	/**
	 * Per-type FrameLayout wrapping the load-more button; it is used as the adapter footer for
	 * that type.
	 */
	private View[] loadMore = new View[types];
	private static final int STRATEGY_LOAD_MORE = 0;
	private static final int STRATEGY_LOAD_REFRESH = 1;
    private SwipeRefreshLayout swipeRefreshLayout;
    private DatabaseHandler dbHandler;
    private LinearLayout tabButtons;
    
    
    private final CqmQuestionListAdapter.OnQuestionListClickListener onQuestionListClickListener = new CqmQuestionListAdapter.OnQuestionListClickListener() {

		@Override
		public void onQuestionListClick(QkCqmQuestion data) {
			
		}

		// Only the TYPE_SUBMITTED adapter receives this listener, so a cancel request can only
		// come from a waiting question.
		@Override
		public void onCancelQuestionListClick(QkCqmQuestion data) {
			confirmCancelQuestion(data);
		}
	}; 
    
    /**
     * Returns true only when no flag in refreshing is set; for flags {false, true, false, false},
     * res turns false at the second entry and stays false.
     */
    private boolean allAreDoneRefreshing() {
    	boolean res = true;
    	for(boolean b : refreshing) {
    		if (!res || b)res = false;
    	}
    	return res;
    }
    
    /**
     * Checks only the two types shown on the given tab: indexes 2 and 3 (submitted, rejected) for
     * TAB_SUBMITTED, otherwise 0 and 1 (editor, crowd).
     */
    private boolean allAreEmpty(int activeTab) {
    	boolean res = true;
    	if (activeTab == TAB_SUBMITTED) {
	    	if (res && questions[2].size() == 0) res = true;
	    	else res = false;
	    	
	    	if (res && questions[3].size() == 0) res = true;
	    	else res = false;
    	} else {
	    	if (res && questions[0].size() == 0) res = true;
	    	else res = false;
	    	
	    	if (res && questions[1].size() == 0) res = true;
	    	else res = false;
    	}
    	return res;
    }
    
    /**
     * The list is changed only after the server confirms success; on failure the callback base
     * class handles the error and the question stays listed.
     */
    private void cancelQuestion(final QkCqmQuestion data) {
    	QkApiWrapper.getInstance(this).cancelSubmittedQuestion(data.questionId).enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(this) {
			@Override
			protected void onApiSuccess(JSONObject object) {
				// Cancelling applies only to waiting questions, so the question is removed from
				// the TYPE_SUBMITTED list.
				questions[2].remove(data);
				questionAdapter[2].notifyDataSetChanged();
			}
		});
    	
    }
    
    private void confirmCancelQuestion(final QkCqmQuestion data) {
    	// The No button has no listener; only the Yes button goes on to send the cancel request.
    	final CustomDialog dialog = new CustomDialog.Builder(this)
    		.withTitle(R.string.workshop_cancel_submission)
    		.withText(R.string.workshop_cancel_submission_message)
    		.addButton(CustomDialog.Builder.ACTION_NEGATIVE, getString(R.string.general_no), null, true, false)
    		.addButton(CustomDialog.Builder.ACTION_POSITIVE, getString(R.string.general_yes), new View.OnClickListener() {
				
				@Override
				public void onClick(@NonNull View v) {
					cancelQuestion(data);
				}
			}, true, false)
			.build();
    	// Shown through runOnUiThread so the dialog is always displayed on the main thread.
    	this.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				dialog.show();
			}
		});
    }
    
    /**
     * Refreshes both types of the current tab from page 1 and sets that tab's merged adapter.
     * Child 0 of tabButtons is the Submitted tab and child 1 is the Approved tab, so the
     * highlighted button matches currentActiveTab.
     */
    private void fillData() {
    	if (currentActiveTab == TAB_APPROVED) {
			((TabButton)tabButtons.getChildAt(0)).setActive(false);
			((TabButton)tabButtons.getChildAt(1)).setActive(true);
    		refresh(TYPE_CROWD, STRATEGY_LOAD_REFRESH);
            refresh(TYPE_EDITOR, STRATEGY_LOAD_REFRESH);  
	    	listView.setAdapter(mergeListAdapters[TAB_APPROVED]);
		} else {
			((TabButton)tabButtons.getChildAt(0)).setActive(true);
			((TabButton)tabButtons.getChildAt(1)).setActive(false);
	        refresh(TYPE_SUBMITTED, STRATEGY_LOAD_REFRESH);
	        refresh(TYPE_REJECTED, STRATEGY_LOAD_REFRESH);
	    	listView.setAdapter(mergeListAdapters[TAB_SUBMITTED]);
		}
    }
    
    /**
     * tab1 must be added first, because fillData finds the tabs by child index.
     */
    private void fillTabs() {
    	TabButton tab1 = new TabButton(this);
    	tab1.setText(R.string.workshop_stats_tab_submitted);
    	TabButton tab2 = new TabButton(this);
    	tab2.setText(R.string.workshop_stats_tab_approved);
    	
    	tab1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				currentActiveTab = TAB_SUBMITTED;
				fillData();
			}
		});
    
    	tab2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				currentActiveTab = TAB_APPROVED;
				fillData();
			}
		});
    	
    	LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    	// A right margin of 10 dp on the first tab only keeps a gap between the two tabs.
    	lp.setMargins(0, 0, DpHelper.dipsToIntPixels(10.0F, this), 0);
    	tabButtons.addView(tab1,lp);
    	tabButtons.addView(tab2);
    	tabButtons.setGravity(Gravity.CENTER);
    	
    	// Only the tab buttons themselves handle clicks; the row around them does not.
    	tabButtons.setClickable(false);
    }
    
    /**
     * The button is 35 percent of screenWidth wide; for screenWidth 1080 that gives (int)(0.35 *
     * 1080) = 378 px. It is centered in a FrameLayout with bottom padding, and the wrapper stays
     * visible when the button is hidden, so the padding remains below each section.
     */
    private View getLoadMoreButton(final int type) {
    	int buttonWidth = (int)(0.35F * screenWidth);
    	String s = this.getResources().getString(R.string.workshop_load_more_question);
    	ImageShrinkTitleButton2 button = new ImageShrinkTitleButton2(this, s, null, 
    			buttonWidth, R.drawable.add_friend_button_selector, R.drawable.game_grey_button_small_up, false);
    	button.setId(BUTTON_LOAD_MORE_ID);
    	button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				refresh(type, STRATEGY_LOAD_MORE);
			}
		});
    	
    	FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(buttonWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER;
		FrameLayout ret = new FrameLayout(this);
		ret.setPadding(0, 0, 0, (int)this.getResources().getDimension(R.dimen.qk_list_top_margin));
		ret.addView(button, params);
    	return ret;
    }
    
    /**
     * Must run after refreshing and nextPage are allocated and before any refresh for this type;
     * it resets the type to page 1 and not loading.
     */
    private void initQuestionType(int type) {
    	loadMore[type] = getLoadMoreButton(type);
    	questions[type] = new ArrayList<QkCqmQuestion>();
        questionAdapter[type] = new CqmQuestionListAdapter(this, questions[type], 
        		type == TYPE_SUBMITTED?onQuestionListClickListener:null, screenWidth);
        questionAdapter[type].setQkFooterView(loadMore[type]);
        refreshing[type] = false;
        nextPage[type] = 1;
    }
    
    /**
     * STRATEGY_LOAD_REFRESH restarts at page 1 and replaces the list; STRATEGY_LOAD_MORE requests
     * nextPage and appends. A call is ignored while the same type is still loading.
     */
    private void refresh(final int type, final int strategy) {
    	if (refreshing[type]) return;
    	refreshing[type] = true;
    	if (strategy == STRATEGY_LOAD_REFRESH) {
    		nextPage[type] = 1;
    	}
    	swipeRefreshLayout.setRefreshing(true);
    	QkApiWrapper api = QkApiWrapper.getInstance(this);
    	QkErrorDialogAgnosticErrorTriggersDialogCallback callback = new QkErrorDialogAgnosticErrorTriggersDialogCallback(this) {
			
			@Override
			protected void onApiSuccess(JSONObject object) {
				ArrayList<QkCqmQuestion> list = new ArrayList<QkCqmQuestion>();
				// A missing or non-array "questions" value counts as an empty page, so a refresh
				// then clears the list.
				JSONArray array = object.optJSONArray("questions");
				if (array != null) {
	                for (int i = 0; i < array.length(); i++) {
	                	JSONObject obj = array.optJSONObject(i);
	                	QkCqmQuestion q = QkCqmQuestion.fromJsonTo(type, obj);
	                	// Entries that fromJsonTo cannot convert are skipped, so list may hold
	                	// fewer items than the server sent.
	                	if (q != null)list.add(q);
	                }
                }
                
                if (strategy == STRATEGY_LOAD_REFRESH)questions[type].clear();
                questions[type].addAll(list);
                
                questionAdapter[type].notifyDataSetChanged();
                
                // For example, a page of 100 questions shows the button so page 2 can be
                // requested; a page of 40 hides it.
                if (list.size() == MAX_PAGINATION_SIZE) {
                	loadMore[type].setVisibility(View.VISIBLE);
                	loadMore[type].requestLayout();
                	loadMore[type].findViewById(BUTTON_LOAD_MORE_ID).setVisibility(View.VISIBLE);
                } else {
                	loadMore[type].setVisibility(View.VISIBLE);
                	loadMore[type].findViewById(BUTTON_LOAD_MORE_ID).setVisibility(View.GONE);
                }
                
                // The page number goes up only on success, so a failed load-more can be retried
                // for the same page.
                nextPage[type] = nextPage[type] + 1;
			}
			
			@Override
			protected void onFinish(){
				super.onFinish();
				refreshing[type] = false;
				// The spinner stops only when every type has finished, because one swipe or tab
				// change starts two requests.
				if (allAreDoneRefreshing()) {
					swipeRefreshLayout.setRefreshing(false);
					if (allAreEmpty(currentActiveTab)) {
						// The padding footer added in onCreate is the only other footer, so a
						// count of 1 means the empty-result view is not yet attached and is not
						// added twice.
						if (listView.getFooterViewsCount() == 1) {
							listView.addFooterView(noResultView);
						}
					} else {
						listView.removeFooterView(noResultView);
					}
				}
			}
			
		};
    	
    	switch (type) {
        case CqmMyQuestionStatsActivity.TYPE_EDITOR:
    		api.getEditorApprovedQuestions(nextPage[type]).enqueue(callback);
    		break;
        case CqmMyQuestionStatsActivity.TYPE_CROWD:
    		api.getCrowdApprovedQuestions(nextPage[type]).enqueue(callback);
    		break;
        case CqmMyQuestionStatsActivity.TYPE_SUBMITTED:
    		api.getUnratedQuestions(nextPage[type]).enqueue(callback);
    		break;
        case CqmMyQuestionStatsActivity.TYPE_REJECTED:
    		api.getDeclinedQuestions(nextPage[type]).enqueue(callback);
    		break;
    	}
    }
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The arrays must exist before initQuestionType writes into them.
		nextPage = new int[types];
		refreshing = new boolean[types];
		dbHandler = new DatabaseHandler(this);
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		swipeRefreshLayout = new SwipeRefreshLayout(this);
		ViewGroup.LayoutParams listViewParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		swipeRefreshLayout.setLayoutParams(listViewParams);
        listView = (ListView)inflater.inflate(R.layout.qk_list, null, false);
        swipeRefreshLayout.addView(listView);
		setContentView(swipeRefreshLayout);
        // Headers and the padding footer are added before fillData sets an adapter on the list.
        listView.addHeaderView(new QkPaddingView(this, 0, (int)getResources().getDimension(R.dimen.qk_top_margin), 0, 0));
        listView.addFooterView(new QkPaddingView(this, 0, (int)getResources().getDimension(R.dimen.qk_top_margin), 0, 0));
        
        noResultView = inflater.inflate(R.layout.empty_cqm_result, null, false);
        noResultView.setVisibility(View.VISIBLE);       
        
        
        
        LinearLayout llHeaderText = (LinearLayout)inflater.inflate(R.layout.workshop_header_text, null, false);
        llHeaderText.setGravity(Gravity.START);
        listView.addHeaderView(llHeaderText);
        
        
        tabButtons = new LinearLayout(this);
        tabButtons.setOrientation(LinearLayout.HORIZONTAL);
        int pad = DpHelper.dipsToIntPixels(10.0F, this);
        tabButtons.setPadding(pad , pad, pad, pad);
        listView.addHeaderView(tabButtons);
        listView.addHeaderView(new QkPaddingView(this, 0, (int)getResources().getDimension(R.dimen.qk_top_margin), 0, 0));
        
        TextView headerText = (TextView)llHeaderText.findViewById(R.id.headerText);
        ImageView headerImage = (ImageView)llHeaderText.findViewById(R.id.headerImage);
        headerImage.setImageResource(R.drawable.questions_stats_icon_big);
        headerText.setText(R.string.workshop_stats_title);
        
        
        // All four types are set up, not only the active tab's, because both merged adapters are
        // built right away.
        initQuestionType(TYPE_CROWD);
        initQuestionType(TYPE_EDITOR);
        initQuestionType(TYPE_SUBMITTED);
        initQuestionType(TYPE_REJECTED);
        
        questionAdapter[TYPE_EDITOR].setQkHeaderView(new QkCqmHeaderView(this, getResources().getString(R.string.workshop_editor_approved), R.drawable.questions_approved_editor, 
        		(int)getResources().getDimension(R.dimen.qk_top_margin)));
        questionAdapter[TYPE_CROWD].setQkHeaderView(new QkCqmHeaderView(this, getResources().getString(R.string.workshop_crowd_approved), R.drawable.questions_approved_crowd, 
        		(int)getResources().getDimension(R.dimen.qk_top_margin)));
        questionAdapter[TYPE_SUBMITTED].setQkHeaderView(new QkCqmHeaderView(this, getResources().getString(R.string.workshop_waiting_review_submitted), R.drawable.questions_submitted_waiting, 
        		(int)getResources().getDimension(R.dimen.qk_top_margin)));
        questionAdapter[TYPE_REJECTED].setQkHeaderView(new QkCqmHeaderView(this, getResources().getString(R.string.workshop_rejected_submitted), R.drawable.questions_submitted_rejected, 
        		(int)getResources().getDimension(R.dimen.qk_top_margin)));

        
        mergeListAdapters[TAB_APPROVED] = new MergeListAdapter();
        // Order inside a merged adapter decides display order: editor-approved comes before
        // crowd-approved, submitted before rejected.
        mergeListAdapters[TAB_APPROVED].addAdapter(questionAdapter[TYPE_EDITOR]);
        mergeListAdapters[TAB_APPROVED].addAdapter(questionAdapter[TYPE_CROWD]);
        
        mergeListAdapters[TAB_SUBMITTED] = new MergeListAdapter();
        mergeListAdapters[TAB_SUBMITTED].addAdapter(questionAdapter[TYPE_SUBMITTED]);
        mergeListAdapters[TAB_SUBMITTED].addAdapter(questionAdapter[TYPE_REJECTED]);
        
        fillTabs();
        // Loads the default tab, TAB_APPROVED, as soon as the screen is built.
        fillData();
        
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				// A swipe reloads only the two types of the tab that is currently active.
				fillData();
			}
		});
	}
	
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	getSupportActionBar().setCustomView(R.layout.standard_actionbar);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
    protected void onDestroy() {
    	super.onDestroy();
    	dbHandler.close();
    }     
    
    private static class TabButton extends TextView{
    	
    	private boolean active;
    	/**
    	 * Custom drawable state that marks the selected tab in the background StateListDrawable.
    	 */
    	private int[] ACTIVE = {
    		R.attr.state_active    		
        };
    	
    	public TabButton(Context context) {
    		super(context);
    		int padding =  DpHelper.dipsToIntPixels(10.0F, context);
    		float labelFontSize = FeoGraphicsHelper.getStyledAttributePixelSize(context, R.attr.font_size_large);
    		setPadding(padding, padding, padding, padding);
            setGravity(Gravity.CENTER);
            setClickable(true);
            setTypeface(FeoGraphicsHelper.getDefaultFont(context));
            setTextSize(TypedValue.COMPLEX_UNIT_PX, labelFontSize);
            FeoGraphicsHelper.addMiguelStyle1(this);
    	    
    	    int activeColor = context.getResources().getColor(R.color.questions_tab_active);
    	    int inactiveColor = context.getResources().getColor(R.color.questions_tab);
    	    
    	    Drawable dActive = FeoGraphicsHelper.getMaskDrawable(context, R.drawable.questions_tab_alpha, R.drawable.questions_tab, activeColor);
    	    Drawable dPressed = dActive;
    	    Drawable dInActive = FeoGraphicsHelper.getMaskDrawable(context, R.drawable.questions_tab_alpha, R.drawable.questions_tab, inactiveColor);
    	    // A StateListDrawable uses the first state that matches, so the wildcard inactive
    	    // drawable must be added last; pressed uses the same drawable as active.
    	    StateListDrawable background = new StateListDrawable();
    	    background.addState(ACTIVE, dActive);
    	    background.addState(new int[] {android.R.attr.state_pressed}, dPressed);
    	    background.addState(StateSet.WILD_CARD, dInActive);
    	    
    	    setBackgroundDrawable(background);
    	}
    	
        @Override
        protected int[] onCreateDrawableState(int extraSpace) {
            // One extra slot is reserved so ACTIVE can be merged into the state array without
            // overflowing it.
            final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
            if (active) {
                mergeDrawableStates(drawableState, ACTIVE);
            }
            return drawableState;
        }
        
        /**
         * refreshDrawableState calls onCreateDrawableState again, so the background changes at
         * once.
         */
        public void setActive(boolean active) {
    		this.active = active;
            refreshDrawableState();
    	}
    	
    } 

}
