package se.brisatra.quizkampen.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.support.annotation.NonNull;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.nineoldandroids.view.ViewHelper;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import se.brisatra.quizkampen.act.base.QkBackgroundActivity;
import se.brisatra.quizkampen.act.game.QkRoundedDrawable;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.DpHelper;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.helpers.ImageCacheHelper;
import se.brisatra.quizkampen.helpers.ProductHelper;
import se.brisatra.quizkampen.helpers.QkEnterpriseConfigurationHelper;
import se.brisatra.quizkampen.modelinterfaces.Category;
import se.brisatra.quizkampen.modelinterfaces.ImageQuestion;
import se.brisatra.quizkampen.modelinterfaces.Question;
import se.brisatra.quizkampen.models.QkCategory;

public class QuestionCardFactory
{
	/**
	 * Multiplying a width by this gives the card height: a width of 1000 gives a height of about
	 * 634.7, which is truncated to 634 where callers cast.
	 */
	public static final float CARD_WIDTH_HEIGHT_RATIO = 377f / 594f;
	public static final int CATEGORY_LABEL_VIEW_ID = 52523;
	public static final int QUESTION_TEXT_VIEW_ID = 52521;
	public static final int IMAGE_QUESTION_VIEW_ID = 52522;
	public static final int DISCLAIMER_VIEW_ID = 52555;

	public static final float CARD_HEIGHT = 377;
	public static final float CARD_WIDTH = 594;

	public static final float CATEGORY_LABEL_HEIGHT_RATIO = 0.09f;

    public static final float IMAGE_WIDTH = 600;
    public static final float IMAGE_HEIGHT = 390;
    public static final float ANDERS_CARD_WIDTH = 300;
    public static final float ANDERS_CARD_HEIGHT = 195;

    public static final float ImageQuestionRatio = 0.65f;

	/**
	 * Adds a full-size ImageView carrying the watermark drawable as its background, so it
	 * stretches to cover the parent; cardWidth does not affect the result.
	 */
	public static void addQkWatermark(Context context, ViewGroup parent, float cardWidth)
	{
		Drawable watermarkDrawable = context.getResources().getDrawable(R.drawable.card_watermark_0_3);

		ImageView watermarkView = new ImageView(context);
		FrameLayout.LayoutParams watermarkParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);

		watermarkView.setBackgroundDrawable(watermarkDrawable);
		parent.addView(watermarkView, watermarkParams);
	}

	public static int addCategoryLabel(Context context, ViewGroup parent, float cardWidth, Category category)
	{
		return addCategoryLabel(context, parent, cardWidth, category, false);
	}

	/**
	 * Returns the label's height from the layout params that getCategoryLabel fixed, not a
	 * measured height, so the value can be used before layout; image questions get a 60%
	 * transparent label so the picture shows through.
	 */
	public static int addCategoryLabel(Context context, ViewGroup parent, float cardWidth, Category category, boolean isImageQuestion)
	{
		TextView categoryLabel = getCategoryLabel(context, cardWidth, category);
		categoryLabel.setId(CATEGORY_LABEL_VIEW_ID);
		parent.addView(categoryLabel);

		if(isImageQuestion)
			ViewHelper.setAlpha(categoryLabel, 0.6f);
		else
			ViewHelper.setAlpha(categoryLabel, 1);

		return categoryLabel.getLayoutParams().height;
	}

	public static void addEmptyFrontCardBackground(Context context, ViewGroup parent, int width)
	{
		// Uses the same width-to-height ratio as createCardFront, so this background matches a
		// front card of the same width.
		int height = (int) (width * CARD_WIDTH_HEIGHT_RATIO);
        float radius = getCardCornerRadius(width);

        addEmptyFrontCardBackground(context, parent, width, height, radius);
    }

    public static void addEmptyFrontCardBackground(Context context, ViewGroup parent, int width, int height, float radius)
    {
        // The gradient runs diagonally from light grey at the top-left to darker grey at the
        // bottom-right; CLAMP keeps the end colours beyond that range.
        LinearGradient gradient = new LinearGradient(0, 0, width, height,
                0xFFF6F6F6, 0xFFC8C8C8, Shader.TileMode.CLAMP);

        // There are eight entries because RoundRectShape takes an x and y radius for each of the
        // four corners; the null inner arguments make the shape a plain filled outline.
        float[] outerR = new float[]{radius, radius, radius, radius, radius, radius, radius, radius};

        ShapeDrawable layoutBackground = new ShapeDrawable(new RoundRectShape(outerR, null, null));
        layoutBackground.getPaint().setShader(gradient);

        parent.setBackgroundDrawable(layoutBackground);
    }

    public static FrameLayout createCardFront(final Context context, final int cardWidth, final Question question, boolean hideQKWatermark)
    {
        return createCardFront(context, cardWidth, question, 0, hideQKWatermark);
    }

    /**
     * cardIndex 0 gives the wider side margins; any other index gives narrow ones. For example,
     * cardWidth 1000 and index 0 give cardHeight 634, hMargin 90 doubled to 180, content width
     * 820, top margin 38, bottom margin 90 (taken from the width), and content height 634 - 38 -
     * 90 = 506.
     */
    public static FrameLayout createCardFront(final Context context, final int cardWidth, final Question question, int cardIndex, boolean hideQKWatermark)
	{
        FrameLayout rootLayout = new FrameLayout(context);

        int cardHeight = (int) (cardWidth * CARD_WIDTH_HEIGHT_RATIO);

        float radius = getCardCornerRadius(cardWidth);

        int hMargin;
        if(cardIndex == 0)
            hMargin = (int) (cardWidth * 0.09);
        else
            hMargin = (int) (cardWidth * 0.02);

        // Doubled so that one subtraction removes the margin on both the left and the right side.
        hMargin *= 2;

        int vTopMargin = (int) (cardHeight * 0.06);
        int vBottomMargin = (int) (cardWidth * 0.09f);

        int width = cardWidth - hMargin;
        int height = cardHeight - vTopMargin - vBottomMargin;

        addEmptyFrontCardBackground(context, rootLayout, cardWidth, cardHeight, radius);

        // Type 1 is an image question
        if(question.getType() == 1)
		{
            ImageQuestion imageQuestion = (ImageQuestion) question;

            // The image view is given the full card size, not the inset content size, so
            // positionImageView sizes the picture against the whole card.
            createURLImageQuestion(context, rootLayout, cardWidth, cardHeight, imageQuestion.getUrl(), imageQuestion, false);

            String copyright = null;

            if(imageQuestion.isLogoImage())
            {
                copyright = imageQuestion.getCopyright();
            }
            else
            {
                String copyrightRAW = imageQuestion.getCopyright();
                if(copyrightRAW != null && !copyrightRAW.isEmpty())
                    copyright = String.format("%s %s", context.getString(R.string.photo_credit), copyrightRAW);
            }

            createImageQuestionCopyright(context, rootLayout, cardWidth, copyright);

            createImageQuestionLabel(context, rootLayout, width, height, cardWidth, radius, imageQuestion, DISCLAIMER_VIEW_ID, cardIndex);

            if(imageQuestion.isLogoImage())
            {
                View disclaimerView = rootLayout.findViewById(DISCLAIMER_VIEW_ID);

                if(disclaimerView != null)
                    disclaimerView.setVisibility(View.INVISIBLE);
            }
		}
		else
		{
			createTextQuestion(context, rootLayout, width, height, cardWidth, vTopMargin, question);
		}

		// Under PRODUCT_PIXDUEL neither the watermark nor the category label is added. They are
		// added last so FrameLayout draws them above the question content.
		if(ProductHelper.getProduct(context) != ProductHelper.PRODUCT_PIXDUEL)
		{
            if(!hideQKWatermark)
			    addQkWatermark(context, rootLayout, cardWidth);

			addCategoryLabel(context, rootLayout, cardWidth, question.getCategory(), question.getType() == 1);
		}

        return rootLayout;
    }

    /**
     * Anchors the label at the bottom centre of the card. With a content height of 506 the bottom
     * margin is 58 and each side margin is 75 for card 0, or 15 for other cards.
     */
    public static void createImageQuestionLabel(Context context, ViewGroup parent, int width, int height, int cardWidth, float radius, Question imageQuestion,
            int viewId, int cardIndex)
	{
		FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		
        int bottomMargin = (int) (height * 0.115f);

        int leftMargin;

        if(cardIndex == 0)
            leftMargin = (int) (height * 0.15f);
        else
            leftMargin = (int) (height * 0.03f);

        textParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
		textParams.setMargins(leftMargin, 0, leftMargin, bottomMargin);

		createImageQuestionLabel(context, parent, width, height, cardWidth, radius, imageQuestion, textParams);
	}

	/**
	 * Vertical padding is 2.8% of the height at the top and 3.8% at the bottom; the horizontal
	 * padding always computes to 0.
	 */
	public static void createImageQuestionLabel(Context context, ViewGroup parent, int width, int height, int cardWidth, float radius, Question imageQuestion, FrameLayout.LayoutParams textParams)
	{
        int hPadding = (int) (height * 0.0f);

        int vPaddingTop = (int) (height * 0.028f);
        int vPaddingBottom = (int) (height * 0.038f);


        TextView questionText = new TextView(context);
		questionText.setId(QUESTION_TEXT_VIEW_ID);
		questionText.setPadding(hPadding, vPaddingTop, hPadding, vPaddingBottom);
		questionText.setText(imageQuestion.getQuestion());

        // The label's corners use half the card corner radius, and the fill is black at roughly
        // 50% alpha so the image stays visible behind the text.
        int backgroundRadius = (int) (radius / 2f);

        questionText.setBackgroundDrawable(new RoundCornerDrawable(backgroundRadius, Color.argb(127, 0, 0, 0)));
		questionText.setGravity(Gravity.CENTER_HORIZONTAL);
		// Font size and typeface are set first, then FeoGraphicsHelper.addImageQuestionTextStyle
		// is applied on top of them.
		addQuestionTextStyle(context, questionText, cardWidth);
		FeoGraphicsHelper.addImageQuestionTextStyle(questionText);

		parent.addView(questionText, textParams);
	}

	public static void createImageQuestionCopyright(Context context, ViewGroup parent, int cardWidth, String copyrightRAW)
	{
		// Null and empty input both become an empty string, so a text view is always added and the
		// DISCLAIMER_VIEW_ID lookup in createCardFront can find it.
		String copyright = copyrightRAW == null || copyrightRAW.isEmpty() ? "" : copyrightRAW;

		FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);

		// The vertical margin is fixed in dp, while the horizontal margin scales with the card: 5%
		// of the width, so 50 px for a 1000 px card.
		int topMargin = DpHelper.asIntPixels(12.0f, context);
		int hMargin = (int) (cardWidth * 0.05f);

		textParams.setMargins(hMargin, topMargin, hMargin, topMargin);

		TextView disclaimerText = createCopyrightTextView(context, copyright, 14);

		// END places the text at the trailing edge, which flips to the left side in right-to-left
		// layouts.
		textParams.gravity = Gravity.BOTTOM | Gravity.END;
		disclaimerText.setTypeface(null, Typeface.BOLD);

		parent.addView(disclaimerText, textParams);
	}

	private static TextView createCopyrightTextView(Context context, String text, float textSizeDp)
	{
		TextView disclaimerText = new TextView(context);
		disclaimerText.setText(text);
        FeoGraphicsHelper.setShadow(disclaimerText, Color.argb(200, 255, 255, 255));
		// The size is applied in dp and is scaled by screen density.
		disclaimerText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizeDp);
		disclaimerText.setId(DISCLAIMER_VIEW_ID);

		return disclaimerText;
	}
 	
	/**
	 * The text box has exactly the content size and is centred in the card; the margins are zero
	 * because the width and height already exclude them.
	 */
	public static void createTextQuestion(Context context, ViewGroup parent, int width, int height, int cardWidth, int topVMargin, Question textQuestion)
	{
		FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(width, height);
		textParams.setMargins(0, 0, 0, 0);
		textParams.gravity = Gravity.CENTER;

		TextView questionText = new TextView(context);
		questionText.setId(QUESTION_TEXT_VIEW_ID);
		questionText.setText(textQuestion.getQuestion());
		questionText.setGravity(Gravity.CENTER);
		// The content description repeats the question so accessibility services read the text.
		questionText.setContentDescription(textQuestion.getQuestion());

		addQuestionTextStyle(context, questionText, cardWidth);

		parent.addView(questionText, textParams);
	}

	/**
	 * Layers the back face: a white rounded root, then a container whose padding equals the border
	 * size, which insets the back image so the white shows as a frame.
	 */
	public static FrameLayout getCardBackView(@NonNull QkBackgroundActivity context, Category category, int width, String questionCardImageUrl)
	{
		float radius = getCardCornerRadius(width);
		int backgroundBorderSize = (int)getCardBorderSize(width);

		FrameLayout rootLayout = new FrameLayout(context);
		RoundRectShape roundRect = new RoundRectShape(new float[] { radius, radius, radius, radius, radius, radius, radius, radius }, null, null);

		ShapeDrawable rootBackground = new ShapeDrawable(roundRect);
		rootBackground.getPaint().setColor(Color.WHITE);

		rootLayout.setBackgroundDrawable(rootBackground);

		FrameLayout cardContainer = new FrameLayout(context);
		cardContainer.setPadding(backgroundBorderSize, backgroundBorderSize, backgroundBorderSize, backgroundBorderSize);

		ImageView questionCardBack = new ImageView(context);

        final boolean isEnterprise = ProductHelper.getProduct(context) == ProductHelper.PRODUCT_QUIZKAMPEN_ENTERPRISE;

		if(isEnterprise)
		{
            // The enterprise branch shows the company logo scaled to fit, padded and over a fixed
            // background colour; other products let the category supply a back image that is
            // stretched with FIT_XY.
            QkEnterpriseConfigurationHelper.getInstance(context).loadCompanyLogo(context, questionCardBack, false);
            questionCardBack.setScaleType(ImageView.ScaleType.FIT_CENTER);
            questionCardBack.setPadding(30, 10, 30, 10);
            questionCardBack.setBackgroundColor(context.getResources().getColor(R.color.question_cardback_background));
		}
		else
		{
			category.setQuestionCardBack(context, questionCardBack, questionCardImageUrl);
			questionCardBack.setScaleType(ImageView.ScaleType.FIT_XY);

		}

		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);

		// The same LayoutParams object serves both addView calls, so the container fills the root
		// and the image fills the container.
		rootLayout.addView(cardContainer, layoutParams);
		cardContainer.addView(questionCardBack, layoutParams);

		if(ProductHelper.getProduct(context) != ProductHelper.PRODUCT_PIXDUEL)
		{
			int categoryLabelHeight = addCategoryLabel(context, rootLayout, width, category);
            // For enterprise cards, extra top padding equal to the label height is added to the
            // logo so the category label, which sits on the root above it, does not cover it.
            if(isEnterprise)
                questionCardBack.setPadding(questionCardBack.getPaddingLeft(), questionCardBack.getPaddingTop() + categoryLabelHeight, questionCardBack.getPaddingRight(), questionCardBack.getPaddingBottom());
		}

		// The logo overlay is added to the container after the back image, so it draws on top and
		// inherits the border inset.
		if(!isEnterprise)
		{
			ImageView logo = new ImageView(context);
			logo.setImageResource(R.drawable.card_logo_0_2);
			cardContainer.addView(logo);
		}

		return rootLayout;
	}

	public static TextView getCategoryLabel(Context context, int width, QkCategory category)
	{
		int colorID = category.getColorFromPredefinedDefinition(context);
        String categoryName = category.getName(context);

        return getCategoryLabel(context, width, colorID, categoryName);
	}

	public static TextView getCategoryLabel(Context context, float width, Category category)
	{
        int colorID = category.getColor();
        String categoryName = category.getName(context);

        return getCategoryLabel(context, width, colorID, categoryName);
	}

    /**
     * For a width of 1000 the label is 470 x 90 px with 11 px padding on every side, anchored at
     * the top centre. Its banner background is the mask tinted with the category colour; under
     * PRODUCT_PIXDUEL a fixed colour resource and white text are used instead.
     */
    public static TextView getCategoryLabel(Context context, float width, int colorID, String categoryName)
    {
        boolean isFranki = ProductHelper.getProduct(context) == ProductHelper.PRODUCT_PIXDUEL;
        Drawable drawableTop = FeoGraphicsHelper.getMaskDrawable(context, R.drawable.card_banner_mask, R.drawable.card_banner, isFranki ? context.getResources().getColor(R.color.imageQuestionSubmissionCategoryBackground) : colorID);

        int topLabelWidth = (int) (width * 0.47f);
        int topLabelHeight = (int) (width * CATEGORY_LABEL_HEIGHT_RATIO);

        int topLabelPadding = (int) (topLabelWidth * 0.025f);

        final TextView topLabel = new FeoAutoFitTextView2(context);
        topLabel.setPadding(topLabelPadding, topLabelPadding, topLabelPadding, topLabelPadding);
        topLabel.setBackgroundDrawable(drawableTop);

        FeoGraphicsHelper.addMiguelStyle1(topLabel);

        if(isFranki)
        {
            topLabel.setTextColor(Color.WHITE);
        }

        topLabel.setText(categoryName);

        topLabel.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(topLabelWidth, topLabelHeight);
        lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        topLabel.setLayoutParams(lp);
        return topLabel;
    }

    public static int getCardHorizontalMargin(float displayWidth, float displayHeight)
	{
		int hMargin;

		// A screen counts as a tablet when it is wide and close to 4:3. For example, 1200 x 1600
		// (ratio 1.33, wider than 800) gives a 96 px margin, while 1080 x 1920 (ratio 1.78) gives
		// 32 px.
		boolean isTablet = displayHeight / displayWidth < 1.34f && displayWidth > 800;

		if(isTablet)
			hMargin = (int)(0.08f * displayWidth);
		else
			hMargin = (int)(0.03f * displayWidth);

		return hMargin;
	}

    /**
     * Called when the bitmap arrives. Non-centred images fill the whole view box, and the root
     * background is cleared. Centred images are scaled to a fraction of the box: profile images up
     * to 70% of the width and 94.9% of the height, other images up to 50% of the width and 53.3%
     * of the height. Portrait bitmaps are always scaled to the maximum height.
     */
    public static void positionImageView(Context context, final ViewGroup root, int imageViewWidth, int imageViewHeight, ImageView imageView, ImageQuestion imageQuestion, Bitmap bitmap, boolean round)
    {
        imageView.setImageBitmap(bitmap);

        int w = bitmap.getWidth();
        int h = bitmap.getHeight();

        float radius = getCardCornerRadius(imageViewWidth);

        float hwRatio = (float)h / w;

        ImageView.ScaleType scaleType = ImageView.ScaleType.CENTER_CROP;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(w, h);
        params.gravity = Gravity.CENTER;

        int width = imageViewWidth;
        int height = imageViewHeight;

        // Even after these MATCH_PARENT params are built, the width and height set below replace
        // them with the view box size.
        if(imageQuestion.isCenterImage() == false)
        {
            root.setBackgroundDrawable(null);

            params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        }
        else
        {
            float widthf;
            float heightf;

            if(imageQuestion.isProfileImage())
            {
                float maxHeight = imageViewHeight * 0.94871795f;

                if(w >= h)
                {
                    widthf = imageViewWidth * 0.7f;
                    heightf = widthf * hwRatio;

                    if(heightf > maxHeight)
                    {
                        heightf = maxHeight;
                        widthf = heightf / hwRatio;
                    }
                }
                else
                {
                    heightf = maxHeight;
                    widthf = heightf / hwRatio;
                }
            }
            else
            {
                // Worked example for a 1000 x 634 box and a 400 x 300 bitmap: maxHeight is 338.1
                // and widthf is 500, which gives heightf 375. That exceeds maxHeight, so the image
                // becomes 338.1 high and 450.8 wide, and the casts give 450 x 338.
                float maxHeight = imageViewHeight * 0.53333336f;

                if(w >= h)
                {
                    widthf = imageViewWidth * 0.5f;
                    heightf = widthf * hwRatio;

                    if(heightf > maxHeight)
                    {
                        heightf = maxHeight;
                        widthf = heightf / hwRatio;
                    }
                }
                else
                {
                    heightf = maxHeight;
                    widthf = heightf / hwRatio;
                }
            }

            height = (int)heightf;
            width = (int)widthf;

            // Logos get square corners; other centred images get half the card corner radius.
            if(imageQuestion.isLogoImage())
                radius = 0;
            else
                radius /= 2;
        }

        params.width = width;
        params.height = height;

        imageView.setId(QuestionCardFactory.IMAGE_QUESTION_VIEW_ID);

        imageView.setScaleType(scaleType);
        // This rounded drawable replaces the plain bitmap set at the start of the method, so only
        // this drawable is displayed.
        imageView.setImageDrawable(new QkRoundedDrawable(bitmap, (int)radius, 0, round));

        imageView.setLayoutParams(params);
    }

    /**
     * The view is added at once, empty and with default layout params. It is sized only if loading
     * completes, and it stays empty if loading fails or is cancelled. addView without params keeps
     * any layout params that positionImageView has already set on the view.
     */
    public static void createURLImageQuestion(final Context context, final ViewGroup root, final int imageViewWidth, final int imageViewHeight, String url, final ImageQuestion imageQuestion, final boolean round)
    {
        ImageView imageViewImageQuestion = new ImageView(context);

        ImageCacheHelper.getImageLoader(context).displayImage(url, imageViewImageQuestion, new ImageLoadingListener()
        {
            @Override
            public void onLoadingStarted(String imageUri, View view)
            {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason)
            {

            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
            {
                ImageView imageViewImageQuestion = (ImageView) view;

                positionImageView(context, root, imageViewWidth, imageViewHeight, imageViewImageQuestion, imageQuestion, loadedImage, round);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view)
            {

            }
        });

        root.addView(imageViewImageQuestion);
    }

	/**
	 * A 1080 px display with a 32 px margin gives a 1016 px card, because the margin is taken from
	 * both sides.
	 */
	public static int getCardWidth(int displayWidth, int hMargin)
	{
		return displayWidth - hMargin * 2;
	}

	public static int getCardVerticalMargin(float displayWidth, float displayHeight)
	{
		int vMargin;

		vMargin = (int)(0.01f * displayHeight);

		return vMargin;
	}

    /**
     * Half of the difference between the card width and the inner width. For a 1000 px card the
     * inner width is about 958.1, so the border is about 20.97 px.
     */
    public static float getCardBorderSize(float cardWidth)
    {
        return (cardWidth - getInnerCardWidth(cardWidth)) / 2.0f;
    }

    /**
     * Corners are 1.5 times the border width, about 31.4 px for a 1000 px card; all the rounded
     * backgrounds here scale from this value.
     */
    public static float getCardCornerRadius(float cardWidth)
    {
        float width = getCardBorderSize(cardWidth);
        return width * 1.5f;
    }

    /**
     * Unlike the plain ratio used in createCardFront, this applies the ratio to the inner width
     * and then adds the border on both sides: for a 1000 px card, about 608.1 + 41.9, which is
     * about 650.
     */
    public static int getCardHeight(float cardWidth)
    {
        float innerWidth = getInnerCardWidth(cardWidth);
        float height = innerWidth * CARD_WIDTH_HEIGHT_RATIO;
        float borderSize = getCardBorderSize(cardWidth);
        height = height + borderSize * 2;
        return (int)height;
    }

    /**
     * The result is in pixels and is applied with COMPLEX_UNIT_PX. Widths under 500 get 5% (400
     * gives 20 px); wider cards get 4.6% (1000 gives 46 px).
     */
    public static float getQuestionFontSize(float innerCardWith)
    {
        if(innerCardWith < 500)
            return innerCardWith * 0.050f;
        else
            return innerCardWith * 0.046f;
    }

    public static void addQuestionTextStyle(Context context, TextView questionText, float width)
	{
		FeoGraphicsHelper.addQuestionTextStyle(questionText);
		questionText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getQuestionFontSize(width));

		if(ProductHelper.getProduct(context) == ProductHelper.PRODUCT_PIXDUEL)
			questionText.setTypeface(FeoGraphicsHelper.getBoldFont(context));
		else
			questionText.setTypeface(FeoGraphicsHelper.getRegularFont(context));
	}

    public static float getInnerCardWidth(float cardWidth)
    {
        // Scales the width by a fixed factor of about 0.958: 594 gives about 569.1 and 1000 gives
        // about 958.1.
        return (cardWidth * -0.35000002f) / -0.36531985f;
    }

    /**
     * A solid rounded rectangle that fills the whole bounds; the label behind an image question
     * uses it as its background.
     */
    public static class RoundCornerDrawable extends Drawable
    {
        private int color, borderRadius;
        private Paint paint;

        public RoundCornerDrawable(int borderRadius, int color)
        {
            this.borderRadius = borderRadius;
            this.color = color;

            paint = new Paint();
            paint.setAntiAlias(true);
        }

        // Fills a rounded rect covering the whole bounds
        @Override
        public void draw(Canvas canvas)
        {
            int height = getBounds().height();
            int width = getBounds().width();
            RectF rect = new RectF(0, 0, width, height);

            // The stored colour is applied again on every draw, so each draw starts from that
            // colour's own alpha.
            paint.setColor(color);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRoundRect(rect, borderRadius, borderRadius, paint);
        }

        @Override
        public void setAlpha(int alpha)
        {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter cf)
        {
            paint.setColorFilter(cf);
        }

        @Override
        public int getOpacity()
        {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
