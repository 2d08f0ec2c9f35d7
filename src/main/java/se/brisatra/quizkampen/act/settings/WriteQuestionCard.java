package se.brisatra.quizkampen.act.settings;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

import se.brisatra.quizkampen.act.base.QkBackgroundActivity;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.dialogs.custom.CustomDialog;
import se.brisatra.quizkampen.helpers.DpHelper;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.helpers.ProductHelper;
import se.brisatra.quizkampen.helpers.ViewHelper;
import se.brisatra.quizkampen.models.QkCategory;
import se.brisatra.quizkampen.views.MultilineNoNewlineTextView;
import se.brisatra.quizkampen.views.QuestionCardFactory;
import se.brisatra.quizkampen.views.RoundedRectDrawable;

/**
 * This class implements the question card with a question text field and a category spinner.
 * It also provides methods for setting and getting the texts and categories.
 */
@SuppressLint("ViewConstructor")
public class WriteQuestionCard extends RelativeLayout implements TextWatcher {
    /**
     * Card size passed to the constructor. The height is derived from the width in initGUI, and
     * getCardWidth and getCardHeight report both sizes through mScale.
     */
    private int mOriginalWidth;
    private int mOriginalHeight;
    private float mScale;

    private EditText mQuestionEditText;
    private Spinner mCategorySpinner;
    private CategorySpinnerAdapter mCategorySpinnerAdapter;
    private ImageView mImageDestinationView;
    /**
     * Static, so every constructor call overwrites it and the limit of the most recently built
     * card applies to every card that checks it in onTextChanged.
     */
    private static int QUESTION_MAX_LENGTH_CHARS;

    public WriteQuestionCard(@NonNull Activity act, int width, List<QkCategory> categories) {
        this(act, width, categories, false);
    }

    /**
     * @param empty If this card should be perceived as an empty card. An empty card must have no categories.
     */
    public WriteQuestionCard(@NonNull Activity act, final int width, List<QkCategory> categories, final boolean empty) {
        super(act);
        // An empty card is still fully built but gets no child views, so its category list must be
        // empty to match.
        if (empty && !categories.isEmpty()) {
            throw new IllegalStateException("Trying to instantiate an empty card with a non-empty " +
                    "set of categories. Use an empty list of categories (Collections.<QkCategory>emptyList()?) instead.");
        }
        String langCode = getContext().getString(R.string.lang_code);
        String jp = "jp";
        String kr = "kr";
        String cn = "cn";
        // For the jp, kr and cn language codes, the limit is fixed at 100 characters. Every other
        // language reads it from an integer resource that depends on whether the host is the
        // image-question activity.
        if (!(langCode.equals(jp) || langCode.equals(kr) || langCode.equals(cn))) {
            setMaxQuestionLength(act instanceof WriteImageQuestionActivity);
        } else {
            QUESTION_MAX_LENGTH_CHARS = 100;
        }
        initGUI(act, width, categories, empty);

    }

    private void initGUI(@NonNull final Activity act, final int width, List<QkCategory> categories, final boolean empty) {
        mOriginalWidth = width;
        // The height is a fixed fraction of the width: a width of 1000 gives a height of 634 after
        // truncation.
        mOriginalHeight = (int) (mOriginalWidth * 0.63468015f);
        QuestionCardFactory.addEmptyFrontCardBackground(getContext(), this, width);

        // mOriginalWidth was set to width just above, so this ratio is 1 for any nonzero width. As
        // a result, scaledWidth, getCardWidth and getCardHeight equal the original sizes.
        mScale = (float) width / mOriginalWidth;

        // START SET CATEGORY SPINNER
        mCategorySpinner = new Spinner(getContext()) {
            @Override
            public void setSelection(int position) {
                // Read before calling super, because afterwards the position always matches and
                // the reselection case could no longer be detected.
                boolean alreadySelected = getSelectedItemPosition() == position;
                super.setSelection(position);

                // Reselecting the same item still notifies the listener
                if(alreadySelected) {
                    OnItemSelectedListener listener = getOnItemSelectedListener();
                    if(listener != null) {
                        listener.onItemSelected(this, getSelectedView(), position, getSelectedItemId());
                    }
                }
            }
        };
        mCategorySpinner.setBackgroundColor(Color.TRANSPARENT);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mCategorySpinner.setPopupBackgroundDrawable(new ColorDrawable(QkBackgroundActivity.getBackgroundColorInt(act)));
        }

        mCategorySpinner.setPadding(0, 0, 0, 0);
        // A width of 1000 gives a spinner 90 pixels tall, spanning the full card width at the top
        // of the layout.
        int spinnerHeight = (int) (mOriginalWidth * 0.09f);
        mCategorySpinnerAdapter = new CategorySpinnerAdapter(getContext(), width, categories);
        mCategorySpinner.setAdapter(mCategorySpinnerAdapter);

        // The two-argument overload is not overridden here, so the manual notification for
        // reselection does not run. The listener is also not attached yet, so this starting
        // position does not set the selection flag.
        mCategorySpinner.setSelection(0, false);

        final CategorySpinnerAdapter spinnerAdapter = mCategorySpinnerAdapter;
        mCategorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Refreshing the adapter makes getView rebuild the visible cell. Once the flag is
                // set, that cell shows the chosen category's label instead of the placeholder.
                spinnerAdapter.notifyDataSetChanged();
                spinnerAdapter.setHasSelectionHappened(true);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // END SET CATEGORY SPINNER

        // FORMAT QUESTION TEXT

        double scaledWidth = mOriginalWidth * mScale;

        final double paddingPercentage = 0.95;
        // The image-question activity gets a narrower field: with a width of 1000, the text is 660
        // pixels wide there and 950 pixels elsewhere.
        int textWidth = (int) ((this.getContext() instanceof WriteImageQuestionActivity ? 0.66 : paddingPercentage) * scaledWidth);

        LayoutParams spinnerLp = new LayoutParams(width, spinnerHeight);
        int questionHeight;
        // Product 1 gets a fixed height of 17% of the card height (107 pixels for a 1000-wide
        // card). Other products wrap the content on image cards and fill the card on text cards.
        if (ProductHelper.getProduct(getContext()) == 1) {
            questionHeight = (int) (mOriginalHeight * 0.17);
        } else if (getContext() instanceof WriteImageQuestionActivity) {
            questionHeight = RelativeLayout.LayoutParams.WRAP_CONTENT;
        } else {
            questionHeight = RelativeLayout.LayoutParams.MATCH_PARENT;
        }

        final LayoutParams questionLp = new LayoutParams(textWidth, questionHeight);

        mQuestionEditText = new MultilineNoNewlineTextView(getContext());
        questionLp.addRule(RelativeLayout.CENTER_IN_PARENT);

        mQuestionEditText.setGravity(Gravity.CENTER);
        mQuestionEditText.setInputType(InputType.TYPE_CLASS_TEXT);

        FeoGraphicsHelper.adaptGravityToRtl(mQuestionEditText);

        QuestionCardFactory.addQuestionTextStyle(getContext(), mQuestionEditText, width);
        mQuestionEditText.setHint(R.string.write_placeholder_question);
        mQuestionEditText.setEllipsize(TextUtils.TruncateAt.END);

        // On image cards, the field sits at the bottom of the card with a rounded backing and
        // white text. For products other than 1, it gets 100dp of vertical padding and a 30dp
        // bottom margin. For product 1, its bottom margin equals its own fixed height. The
        // horizontal padding of 12 is in raw pixels.
        if (this.getContext() instanceof WriteImageQuestionActivity) {
            int ptop = 0;
            int pmarg = questionHeight;

            if (ProductHelper.getProduct(getContext()) != 1) {
                ptop = DpHelper.asIntPixels(100, getContext());
                pmarg = DpHelper.asIntPixels(30, getContext());
            }
            questionLp.setMargins(0, 0, 0, pmarg);
            questionLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            mQuestionEditText.setPadding(12, ptop, 12, ptop);
            RoundedRectDrawable bgd = new RoundedRectDrawable(0.5f, Color.parseColor("#77000000"), Color.TRANSPARENT, false);
            ViewHelper.setBackgroundCompat(mQuestionEditText, bgd);
            mQuestionEditText.setHintTextColor(Color.WHITE);
            mQuestionEditText.setTextColor(Color.WHITE);
        } else { //text question
            mQuestionEditText.setBackgroundColor(Color.TRANSPARENT);
            mQuestionEditText.setHintTextColor(getContext().getResources().getColor(R.color.miguelQuestionTextColor));
        }
        // Must come after the setHint calls above, since it appends to whatever hint is currently
        // set.
        mQuestionEditText.setHint(mQuestionEditText.getHint() + "...");

        // Empty cards keep the edit text and spinner objects alive but do not add them. This means
        // setters, getters and the text watcher still work on views that are never shown.
        if(!empty) {
            addView(mQuestionEditText, questionLp);
        }
        else {
            setBackgroundColor(Color.TRANSPARENT);
        }
        // FORMAT QUESTION TEXT END

        if (!empty) {
            addView(mCategorySpinner, spinnerLp);
        }

        setTextWatcher();
    }

    private void setMaxQuestionLength(boolean fromImagePreview) {
       // The limit is read from a different integer resource depending on whether the card sits in
       // the image-question activity.
       QUESTION_MAX_LENGTH_CHARS = getContext().getResources().getInteger(fromImagePreview ? R.integer.image_question_max_statement_chars :
                R.integer.text_question_max_statement_chars);
    }

    private void setTextWatcher() {
        mQuestionEditText.addTextChangedListener(this);
    }

    void addCopyrightView(@NonNull String copyright) {
        LayoutParams lp;
        TextView copyrightTxt = new TextView(getContext());
        lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        RoundedRectDrawable bgd = new RoundedRectDrawable(0.4f, Color.parseColor("#77000000"), Color.TRANSPARENT, false);
        copyrightTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (mQuestionEditText.getTextSize() / 1.3));

        copyrightTxt.setGravity(Gravity.CENTER);
        FeoGraphicsHelper.adaptGravityToRtl(copyrightTxt);

        ViewHelper.setMarginCompat(getContext(), lp, 0, 0, 20, 0);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        // ALIGN_PARENT_END needs API 17. On older versions, the side is chosen by hand: left for
        // right-to-left layouts and right otherwise.
        if (Build.VERSION.SDK_INT >= 17) {
            lp.addRule(RelativeLayout.ALIGN_PARENT_END);
        } else {
            lp.addRule(FeoGraphicsHelper.isRTL(getContext()) ? ALIGN_PARENT_LEFT : ALIGN_PARENT_RIGHT);
        }

        ViewHelper.setPaddingCompat(copyrightTxt, 20, 4, 20, 4);
        ViewHelper.setBackgroundCompat(copyrightTxt, bgd);

        copyrightTxt.setPadding(10, 4, 10, 4);
        copyrightTxt.setText(TextUtils.concat(Html.fromHtml(copyright), " "));
        copyrightTxt.setTextColor(Color.WHITE);

        // Not focusable, so taps and keyboard focus pass to the question field instead of the
        // label.
        copyrightTxt.setFocusable(false);
        copyrightTxt.setFocusableInTouchMode(false);

        addView(copyrightTxt, lp);
        // Moves the label to the end of the child order so it draws above the existing children. A
        // view added later, such as the image from setBackgroundBitmap, draws above it unless it
        // is also brought forward.
        copyrightTxt.bringToFront();

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Can be checked in onTextChanged
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Runs on every edit, including text set through setQuestionText. A pasted or programmatic
        // text longer than the limit is cut in the same way and also shows the dialog.
        if (s.length() > QUESTION_MAX_LENGTH_CHARS) {
            // The kept text is cut to the limit: with a limit of 100, typing the 101st character
            // leaves 100. This setText re-enters onTextChanged, but the kept length no longer
            // exceeds the limit, so it does not truncate again.
            mQuestionEditText.setText(s.subSequence(0, QUESTION_MAX_LENGTH_CHARS));
            // setText puts the caret back at the start, so it is moved to the end of the kept
            // text.
            setSelectionAtEnd();
            String message = getContext().getString(R.string.write_question_too_long_mess);
            // Only resource strings containing %d get the limit inserted. The English locale keeps
            // the digits in Western form whatever the device language.
            if (message.contains("%d")) message = String.format(Locale.ENGLISH, message, QUESTION_MAX_LENGTH_CHARS);
            final CustomDialog dialog = new CustomDialog.Builder(getContext())
                    .withTitle(R.string.write_too_long_title)
                    .withText(message)
                    .addButton(CustomDialog.Builder.ACTION_POSITIVE,
                            getContext().getText(R.string.general_ok), new OnClickListener() {
                                @Override
                                public void onClick(@NonNull View v) {
                                    // Closing the dialog returns the caret to the end of the
                                    // shortened text.
                                    setSelectionAtEnd();
                                }
                            }, true, false).build();

            // When the context is an Activity, showing the dialog is posted through runOnUiThread.
            // Otherwise it is shown directly from the text callback.
            if(getContext() instanceof Activity) {
                Activity activity = (Activity)getContext();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialog.show();
                    }
                });
            }
            else {
                dialog.show();
            }
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    public void resetText() {
        mQuestionEditText.setText("");
    }

    /**
     * Sets the background image, clipped to the rounded card shape.
     *
     * @param img The image to be set, not null.
     */
    public void setBackgroundBitmap(@NonNull Bitmap img) {
        // A new ImageView is added on each call, so calling this again stacks another image under
        // the text field and spinner.
        mImageDestinationView = new ImageView(getContext()) {
            @NonNull
            private final Path mPath;

            {
                // The clip path is built once, from the card's size at the time of the call. The
                // card must already be laid out, and later size changes do not update the path.
                mPath = roundedRectPath(0, 0, WriteQuestionCard.this.getWidth(), WriteQuestionCard.this.getHeight(),
                        QuestionCardFactory.getCardCornerRadius(WriteQuestionCard.this.getWidth()),
                        QuestionCardFactory.getCardCornerRadius(WriteQuestionCard.this.getWidth()));
            }

            // Builds a rounded rectangle from quadratic corners, starting on the right edge and
            // going round through the top-left, bottom-left and bottom-right corners. Each radius
            // is clamped to between zero and half the side it rounds. For example, with width 200,
            // height 100 and radii of 80, ry becomes 50, giving straight top and bottom runs of 40
            // and straight sides of length 0.
            private Path roundedRectPath(float left, float top, float right, float bottom, float rx, float ry) {
                Path path = new Path();

                if (rx < 0) rx = 0;
                if (ry < 0) ry = 0;
                float width = right - left;
                float height = bottom - top;
                if (rx > width / 2) rx = width / 2;
                if (ry > height / 2) ry = height / 2;
                float widthMinusCorners = (width - (2 * rx));
                float heightMinusCorners = (height - (2 * ry));

                path.moveTo(right, top + ry);
                path.rQuadTo(0, -ry, -rx, -ry);// top-right corner
                path.rLineTo(-widthMinusCorners, 0);
                path.rQuadTo(-rx, 0, -rx, ry); // top-left corner
                path.rLineTo(0, heightMinusCorners);

                path.rQuadTo(0, ry, rx, ry);// bottom-left corner
                path.rLineTo(widthMinusCorners, 0);
                path.rQuadTo(rx, 0, rx, -ry); // bottom-right corner

                path.rLineTo(0, -heightMinusCorners);

                path.close();// Give us a nice contoured border

                return path;
            }

            @Override
            protected void onDraw(@NonNull Canvas canvas) {
                // Clipping before the superclass draws keeps the bitmap inside the card's rounded
                // corners.
                canvas.clipPath(mPath);
                super.onDraw(canvas);
            }
        };

        // With MATRIX scaling and no matrix set, the bitmap is drawn at its own pixel size from
        // the top-left corner, without being stretched to the card.
        mImageDestinationView.setScaleType(ImageView.ScaleType.MATRIX);
        addView(mImageDestinationView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        //noinspection ConstantConditions
        mImageDestinationView.setImageBitmap(img);
        // The image was added last, so the text field and spinner are brought forward again to
        // stay drawn above it.
        mQuestionEditText.bringToFront();
        mCategorySpinner.bringToFront();
    }

    public void setQuestionText(@Nullable CharSequence sequence) {
        mQuestionEditText.setText(sequence);
    }

    public void setCategoryIndex(int index) {
        mCategorySpinner.setSelection(index);
        // Sets the flag directly, because the listener's notification may not arrive before a
        // getter is called. This way, a restored category counts as chosen straight away.
        mCategorySpinnerAdapter.setHasSelectionHappened(true);
    }

    public Bitmap getBackgroundImage() {
        // Requires a prior setBackgroundBitmap call, since the image view only exists after one.
        // The drawing cache is left enabled, and the returned bitmap is a copy of it.
        mImageDestinationView.setDrawingCacheEnabled(true);
        return Bitmap.createBitmap(mImageDestinationView.getDrawingCache());
    }

    public int getCategoryIndex() {
        // Position 0 is already selected from the start, so the flag is what tells an untouched
        // spinner apart from a real choice of the first category.
        return mCategorySpinnerAdapter.hasSelectionHappened ? mCategorySpinner.getSelectedItemPosition() : -1;
    }

    public QkCategory getCategory() {
        return mCategorySpinnerAdapter.hasSelectionHappened ? ((QkCategory) mCategorySpinner.getSelectedItem()) : null;
    }

    /**
     * Gets the question text.
     *
     * @return The current text of the question field as a String.
     */
    public String getQuestionText() {
        return mQuestionEditText.getText().toString();
    }

    /**
     * Set the selection at the end of the text in {@link #mQuestionEditText}.
     */
    public void setSelectionAtEnd() {
        // Focus on the last character, after replacing the text...
        mQuestionEditText.setSelection(mQuestionEditText.getText().length());
    }

    public int getCardWidth() {
        // Equals the original width when mScale is 1; the cast truncates any fraction.
        return (int) (mScale * mOriginalWidth);
    }

    public int getCardHeight() {
        return (int) (mScale * mOriginalHeight);
    }

    /**
     * Adapter for the category spinner on the card.
     */
    private static class CategorySpinnerAdapter extends ArrayAdapter<QkCategory> {
        /**
         * Chooses between setBackground, which needs API 16, and the older setBackgroundDrawable
         * in getDropDownView.
         */
        private final static boolean CAN_SET_POPUP_BACKGROUND = Build.VERSION.SDK_INT >= 16;
        private final List<QkCategory> mCategories;
        private final String mSpinnerTitle;
        private final int mCardWidth;
        /**
         * Starts false. Set true by the spinner's listener and by setCategoryIndex, and never
         * reset here. It controls both the placeholder in getView and the values the getters
         * report.
         */
        private boolean hasSelectionHappened = false;

        CategorySpinnerAdapter(Context context, int cardWidth, List<QkCategory> categories) {
            super(context, R.layout.qk_basic_list_item, R.id.centerText, categories);
            mCategories = categories;
            mSpinnerTitle = getContext().getString(R.string.write_missing_category);
            mCardWidth = cardWidth;
        }

        /**
         * @param hasSelectionHappened True once a category has been selected in the spinner.
         */
        private void setHasSelectionHappened(boolean hasSelectionHappened) {
            this.hasSelectionHappened = hasSelectionHappened;
        }

        @Override
        public int getCount() {
            // The count is exactly the category list's size, with no extra placeholder row: the
            // placeholder exists only in the closed spinner's cell.
            return mCategories.size();
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            Context context = getContext();
            // The superclass inflates or reuses the basic list item layout. ViewHolder.from then
            // caches the looked-up child views in a tag, so recycled rows skip the lookups.
            convertView = super.getDropDownView(position, convertView, parent);
            View cellView = ViewHolder.from(convertView).render(getItem(position), position,
                    context.getResources(), hasSelectionHappened);

            // Each drop-down row's background is a mask drawable tinted with that category's
            // predefined colour.
            Drawable maskDrawable = FeoGraphicsHelper.getMaskDrawable(context,
                    R.drawable.cell_no_round_alpha, R.drawable.cell_no_round,
                    getItem(position).getColorFromPredefinedDefinition(context));

            if (CAN_SET_POPUP_BACKGROUND) {
                // setBackground is API16+
                cellView.setBackground(maskDrawable);
            } else {
                cellView.setBackgroundDrawable(maskDrawable);
            }

            ViewHolder.from(convertView).mCenterTextView.setGravity(Gravity.CENTER);
            LinearLayout centerTextLayout = ViewHolder.from(convertView).centerTextContainer;
            // The cast assumes the centre text container sits inside a FrameLayout in the list
            // item layout. Its margins are zeroed so the text centres in the row.
            FrameLayout.LayoutParams centeredParams = (FrameLayout.LayoutParams) centerTextLayout.getLayoutParams();
            centeredParams.setMargins(0, 0, 0, 0);
            centerTextLayout.setLayoutParams(centeredParams);

            return cellView;
        }

        @Override
        public QkCategory getItem(int position) {
            return mCategories.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position is used as the ID, which makes getSelectedItemId in the spinner's
            // reselection path equal to the position.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Context context = getContext();
            View cellView;
            // Before any selection, the closed spinner shows the missing-category title on a fixed
            // colour instead of the item at this position.
            if (!hasSelectionHappened) {
                cellView = QuestionCardFactory
                        .getCategoryLabel(context, mCardWidth, Color.parseColor("#cccccc"), mSpinnerTitle);
            } else {
                cellView = QuestionCardFactory.getCategoryLabel(context, mCardWidth, getItem(position));
            }

            // The label's FrameLayout parameters are copied into RelativeLayout parameters so the
            // label can be centred horizontally at the top of the wrapper. A new wrapper is built
            // on every call, and convertView is never reused.
            FrameLayout.LayoutParams oldLp = (FrameLayout.LayoutParams) cellView.getLayoutParams();
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(oldLp.width, oldLp.height);
            lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);

            // We need to put it into a RelativeLayout, to make the parameters work
            // because it is a FrameLayout by default
            // and also it prohibits the parent to use any other parameters than RelativeLayout
            RelativeLayout containerView = new RelativeLayout(context);
            containerView.addView(cellView, lp);
            cellView = containerView;

            return cellView;
        }

        private static class ViewHolder {
            public View mRootView;
            public TextView mCenterTextView;
            public LinearLayout centerTextContainer;

            private ViewHolder(View rootView) {
                mRootView = rootView;

                mCenterTextView = (TextView) rootView.findViewById(R.id.centerText);
                centerTextContainer = (LinearLayout) rootView.findViewById(R.id.centerTextContainer);
                // Rows in this spinner show only the centre text, so the bottom text and icon are
                // hidden once when the holder is made.
                rootView.findViewById(R.id.bottomText).setVisibility(View.GONE);
                rootView.findViewById(R.id.iconContainer).setVisibility(View.GONE);
            }

            private static ViewHolder from(View rootView) {
                // Stores the holder under the view-holder tag key, so each recycled row view
                // builds its holder only once.
                Object possibleViewHolder = rootView.getTag(R.id.TAG_VIEWHOLDER);
                if (possibleViewHolder instanceof ViewHolder) {
                    return ((ViewHolder) possibleViewHolder);
                } else {
                    ViewHolder viewHolder = new ViewHolder(rootView);
                    rootView.setTag(R.id.TAG_VIEWHOLDER, viewHolder);
                    return viewHolder;
                }
            }

            private View render(@NonNull QkCategory category,
                                int position, @NonNull Resources res, boolean hasSelectionHappened) {

                if (hasSelectionHappened) {
                    // The position is tagged only after a selection has happened; before that, a
                    // row keeps whatever position tag it already had.
                    mRootView.setTag(R.id.TAG_POSITION, position);
                }
                mCenterTextView.setText(category.getName(null));
                mCenterTextView.setTextColor(res.getColor(R.color.miguelStyle1TextColor));

                return mRootView;
            }
        }
    }

}
