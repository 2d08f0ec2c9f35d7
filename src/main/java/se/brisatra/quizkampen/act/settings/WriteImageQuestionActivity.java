/*
 * Lets the user take a photo with the device camera and turn it into an image question with
 * question text, one correct answer, three wrong answers, a category and accepted terms, then
 * upload it. Control runs from onCreate (mark the screen as seen, load the user) through the
 * camera permission check and dialog, then a category request. Only when that request succeeds
 * does drawUI build the screen: a scrollable form with the question card, and over it a camera
 * overlay with a live TextureView preview, black masks and a capture button. Capturing copies the
 * preview frame into the card and fades the overlay away. The delete button saves the typed fields
 * into the intent and restarts the activity. The isTakingPicture flag is shared by the touch
 * interception and onResume, and is cleared once the overlay is gone.
 */
package se.brisatra.quizkampen.act.settings;

import android.Manifest;
import android.animation.Animator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.AppCompatCheckBox;
import android.text.Html;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.Log;
import android.util.StateSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.mopub.mobileads.WidespacePermissionCallback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import se.brisatra.quizkampen.act.base.QkBackgroundActivity;
import se.brisatra.quizkampen.act.base.QkWebActivity;
import se.brisatra.quizkampen.adapters.QkColorHelper;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.callback.QkErrorDialogAgnosticErrorTriggersDialogCallback;
import se.brisatra.quizkampen.connection.callback.QkErrorTriggersDialogCallback;
import se.brisatra.quizkampen.connection.client.QkApiWrapper;
import se.brisatra.quizkampen.connection.common.QkGaeJsonHelper;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.dialogs.custom.CustomDialog;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.helpers.MarshmallowPermissionHelper;
import se.brisatra.quizkampen.helpers.ProductHelper;
import se.brisatra.quizkampen.helpers.QkEnterpriseConfigurationHelper;
import se.brisatra.quizkampen.helpers.QkHelper;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.helpers.ViewHelper;
import se.brisatra.quizkampen.models.QkCategory;
import se.brisatra.quizkampen.models.User;
import se.brisatra.quizkampen.views.QuestionCardFactory;

public class WriteImageQuestionActivity extends QkBackgroundActivity
{
	/**
	 * Intent extra keys, prefixed with the class's canonical name so they cannot collide with
	 * other extras in the same intent; saveQuestionInfo writes them and restoreQuestionInfo reads
	 * them back.
	 */
	static final String KEY_CATEGORY_INDEX = WriteImageQuestionActivity.class.getCanonicalName() + ".KEY_CATEGORY_INDEX";
	static final String KEY_ANSWER_CORRECT = WriteImageQuestionActivity.class.getCanonicalName() + ".KEY_ANSWER_CORRECT";
	static final String KEY_ANSWER_WRONG_1 = WriteImageQuestionActivity.class.getCanonicalName() + ".KEY_ANSWER_WRONG_1";
	static final String KEY_ANSWER_WRONG_2 = WriteImageQuestionActivity.class.getCanonicalName() + ".KEY_ANSWER_WRONG_2";
	static final String KEY_ANSWER_WRONG_3 = WriteImageQuestionActivity.class.getCanonicalName() + ".KEY_ANSWER_WRONG_3";
	static final String KEY_QUESTION_TEXT = WriteImageQuestionActivity.class.getCanonicalName() + ".KEY_QUESTION_TEXT";
	static final String KEY_ACCEPTED_CONDITIONS = WriteImageQuestionActivity.class.getCanonicalName() + ".KEY_ACCEPTED_CONDITIONS";

	/**
	 * Request code handed to MarshmallowPermissionHelper and matched in
	 * onRequestPermissionsResult, so only the result of this screen's camera request drives its
	 * flow.
	 */
	static final int PERMISSION_REQUEST_CODE = 123;

	/**
	 * True while the camera overlay is up: the root layout's onInterceptTouchEvent returns it so
	 * the form underneath gets no touches, and onResume only restarts the preview while it holds.
	 * revealWriteQuestionView sets it to false.
	 */
	private boolean isTakingPicture = true;
	/**
	 * Sorted category list given to WriteQuestionCard; setCategories fills it before drawUI
	 * constructs the card.
	 */
	private List<QkCategory> mCategories;

	/**
	 * Loaded by extractUser; its id and name are sent with the upload, and its name goes into the
	 * photo credit line.
	 */
	private User mUser;
	private CheckBox termsCheckBox;

	private WriteQuestionCard mQuestionCard;
	private WriteQuestionAlternative mCorrect;
	private WriteQuestionAlternative mWrong1;
	private WriteQuestionAlternative mWrong2;
	private WriteQuestionAlternative mWrong3;
	private ImageView mTakePictureButton;
	private View mDeleteButton;
	private TextureView mTextureView;
	/**
	 * Kept so onPause and onResume can stop and restart the camera; it stays null until drawUI has
	 * run.
	 */
	private CameraSurfaceTextureListener mCameraListener;

	/**
	 * Adds a full-size TextureView to the overlay; its listener opens the camera and starts the
	 * preview once the texture's surface becomes available.
	 */
	private void addCameraTexture(@NonNull ViewGroup mother)
	{
		mTextureView = new TextureView(this);
		mTextureView.setId(R.id.questionCard);
		mCameraListener = new CameraSurfaceTextureListener(this);
		mTextureView.setSurfaceTextureListener(mCameraListener);

		RelativeLayout.LayoutParams textureParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		mother.addView(mTextureView, textureParams);
	}

	/**
	 * Masks the four corners of the card area with black wedges, so the live preview shows with
	 * rounded corners like the card. The mask view gets the card's size and position through
	 * addViewPlacedInWriteQuestionCard.
	 */
	private void addCornerOverlay(@NonNull ViewGroup mother, int cardWidth, int cardMargin)
	{
		View cornerOverlay = new View(this) {
			private final Path[] mCornerPaths = new Path[4];
			private final Paint mCornerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

			@NonNull
			private View init()
			{
				setupCorners();
				return this;
			}

			private void setupCorners()
			{
				int cardHeight = mQuestionCard.getCardHeight();
				// Each wedge is twice the card's corner radius, for example 24 pixels for a radius
				// of 12. A path runs from a card corner along the horizontal edge by that length,
				// curves back through the quarter point to the spot the same length along the
				// vertical edge, and closes, covering the area outside the rounded corner.
				float pixel = QuestionCardFactory.getCardCornerRadius(cardWidth) * 2.0F;

				mCornerPaths[0] = new Path();
				mCornerPaths[0].moveTo(0, 0);
				mCornerPaths[0].lineTo(pixel, 0);
				mCornerPaths[0].quadTo(pixel / 4, pixel / 4, 0, pixel);
				mCornerPaths[0].close();
				mCornerPaths[0].setFillType(Path.FillType.EVEN_ODD);
				// The offsets push each wedge 5 pixels outward: left for the top-left, right for
				// the top-right, down for the bottom-left, and right and down for the
				// bottom-right.
				mCornerPaths[0].offset(-5, 0);

				mCornerPaths[1] = new Path();
				mCornerPaths[1].moveTo(cardWidth, 0);
				mCornerPaths[1].lineTo(cardWidth - pixel, 0);
				mCornerPaths[1].quadTo(cardWidth - pixel / 4, pixel / 4, cardWidth, pixel);
				mCornerPaths[1].close();
				mCornerPaths[1].setFillType(Path.FillType.EVEN_ODD);
				mCornerPaths[1].offset(5, 0);

				mCornerPaths[2] = new Path();
				mCornerPaths[2].moveTo(0, cardHeight);
				mCornerPaths[2].lineTo(pixel, cardHeight);
				mCornerPaths[2].quadTo(pixel / 4, cardHeight - pixel / 4, 0, cardHeight - pixel);
				mCornerPaths[2].close();
				mCornerPaths[2].setFillType(Path.FillType.EVEN_ODD);
				mCornerPaths[2].offset(0, 5);

				mCornerPaths[3] = new Path();
				mCornerPaths[3].moveTo(cardWidth, cardHeight);
				mCornerPaths[3].lineTo(cardWidth - pixel, cardHeight);
				mCornerPaths[3].quadTo(cardWidth - pixel / 4, cardHeight - pixel / 4, cardWidth, cardHeight - pixel);
				mCornerPaths[3].close();
				mCornerPaths[3].setFillType(Path.FillType.EVEN_ODD);
				mCornerPaths[3].offset(5, 5);

				// One black fill paint is shared by all four paths in onDraw.
				mCornerPaint.setColor(Color.BLACK);
				mCornerPaint.setStyle(Paint.Style.FILL);
				mCornerPaint.setAntiAlias(true);
			}

			@Override
			protected void onDraw(@NonNull Canvas canvas)
			{
				for(Path path : mCornerPaths)
				{
					canvas.drawPath(path, mCornerPaint);
				}
			}
		}.init();

		addViewPlacedInWriteQuestionCard(mother, cornerOverlay, cardWidth, cardMargin);
	}

	/**
	 * Creates a square delete button a quarter of the card height on a side, with tinted default
	 * and pressed backgrounds, inside the scrolled content. After its first layout it is parked
	 * just past the right screen edge; revealWriteQuestionView later slides it in beside the card.
	 */
	private void addDeleteButton(@NonNull Context context, @NonNull ViewGroup mother)
	{
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// For example, a card 400 pixels high gives a 100 by 100 pixel button.
		int deleteButtonSize = mQuestionCard.getCardHeight() / 4;
		ViewGroup.LayoutParams deleteButtonParams = new ViewGroup.LayoutParams(deleteButtonSize, deleteButtonSize);

		mDeleteButton = inflater.inflate(R.layout.upload_image_question_buttons, mother, false);
		StateListDrawable drawable = new StateListDrawable();

		Drawable deleteDrawable = FeoGraphicsHelper.getMaskDrawable(this, R.drawable.upload_pic_button_alpha, R.drawable.upload_pic_button, QkColorHelper.colorFromResource(context, R.color.imageQuestionSubmissionDeletePhoto));
		Drawable deleteDrawableDown = FeoGraphicsHelper.getMaskDrawable(this, R.drawable.upload_pic_button_alpha, R.drawable.upload_pic_button_down, QkColorHelper.colorFromResource(context, R.color.imageQuestionSubmissionDeletePhoto));

		Resources resources = context.getResources();
		// A StateListDrawable uses the first state that matches, so the pressed state must be
		// added before the wildcard, which matches every state.
		drawable.addState(new int[] {android.R.attr.state_pressed}, deleteDrawableDown);
		drawable.addState(StateSet.WILD_CARD, deleteDrawable);

		mDeleteButton.setBackgroundDrawable(drawable);
		((ImageView) mDeleteButton).setImageDrawable(resources.getDrawable(R.drawable.upload_pic_button_1));
		((ImageView) mDeleteButton).setScaleType(ImageView.ScaleType.FIT_CENTER);
		// Stores the typed question, answers, category index and terms state in this activity's
		// intent extras, where restoreQuestionInfo reads them back after the restart.
		mDeleteButton.setOnClickListener(new View.OnClickListener() {
			private void saveQuestionInfo()
			{
				getIntent().putExtra(KEY_QUESTION_TEXT, mQuestionCard.getQuestionText());
				getIntent().putExtra(KEY_ANSWER_CORRECT, mCorrect.getText().toString());
				getIntent().putExtra(KEY_ANSWER_WRONG_1, mWrong1.getText().toString());
				getIntent().putExtra(KEY_ANSWER_WRONG_2, mWrong2.getText().toString());
				getIntent().putExtra(KEY_ANSWER_WRONG_3, mWrong3.getText().toString());
				getIntent().putExtra(KEY_CATEGORY_INDEX, mQuestionCard.getCategoryIndex());
				getIntent().putExtra(KEY_ACCEPTED_CONDITIONS, termsCheckBox.isChecked());
			}

			@Override
			public void onClick(View view)
			{
				// Saving has to come first, so the extras are already in the intent when
				// restartActivity runs.
				saveQuestionInfo();
				restartActivity();
			}
		});

		mother.addView(mDeleteButton, deleteButtonParams);

		// The layout listener must act only once, so it both sets a flag and removes itself.
		// Otherwise a later layout pass would push the button back off screen after it has slid
		// in. setX needs Honeycomb, hence the version check.
		ViewTreeObserver observer = mDeleteButton.getViewTreeObserver();
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
			{
				private boolean isExecuted = false;

				@Override
				@TargetApi(Build.VERSION_CODES.HONEYCOMB)
				public void onGlobalLayout()
				{
					if(!isExecuted)
					{
						// Calls on a ViewTreeObserver that is no longer alive throw
						// IllegalStateException, so removal is only attempted on a live observer.
						if(observer.isAlive())
						{
							// Before Jelly Bean only the older spelling
							// removeGlobalOnLayoutListener exists.
							if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
							{
								//noinspection deprecation
								observer.removeGlobalOnLayoutListener(this);
							}
							else
							{
								observer.removeOnGlobalLayoutListener(this);
							}
						}
						isExecuted = true;
						// An X of screenWidth puts the button's left edge at the right screen
						// edge, so the whole button is hidden.
						mDeleteButton.setX(screenWidth);
					}
				}
			});
		}
	}

	/**
	 * Adds the round capture button, one fifth of the screen width on a side. It is centred in a
	 * full-size layer that is shifted down by half the card's measured height, so it sits below
	 * the card's middle.
	 */
	private void addTakePictureButton(@NonNull RelativeLayout mother)
	{
		mTakePictureButton = new ImageView(this);

		RelativeLayout relativeLayout = new RelativeLayout(this);
		RelativeLayout.LayoutParams fillParent = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(screenWidth / 5, screenWidth / 5);

		StateListDrawable drawable = new StateListDrawable();

		Drawable takeDrawable = FeoGraphicsHelper.getMaskDrawable(this, R.drawable.take_pic_button_alpha, R.drawable.take_pic_button, QkColorHelper.colorFromResource(this, R.color.imageQuestionSubmissionTakePicture));
		Drawable takeDrawableDown = FeoGraphicsHelper.getMaskDrawable(this, R.drawable.take_pic_button_alpha, R.drawable.take_pic_button_down, QkColorHelper.colorFromResource(this, R.color.imageQuestionSubmissionTakePicture));

		drawable.addState(new int[] {android.R.attr.state_pressed}, takeDrawableDown);
		drawable.addState(StateSet.WILD_CARD, takeDrawable);

		mTakePictureButton.setBackgroundDrawable(drawable);
		mTakePictureButton.setId(R.id.take_picture);
		mTakePictureButton.setImageDrawable(getResources().getDrawable(R.drawable.take_pic_button_icon));
		mTakePictureButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
		mTakePictureButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				// Capture only works while the preview is visible. The frame is read from the
				// TextureView after the view is hidden and its transform reset, then handed to the
				// card before the overlay is revealed away.
				if(mTextureView.isShown())
				{
					// Removing its own listener makes capture one-shot, so a second tap cannot
					// replace the photo.
					mTakePictureButton.setOnClickListener(null);
					mTextureView.setVisibility(View.GONE);
					mTextureView.setTransform(null);
					setBitmapInCard(mTextureView.getBitmap());
					revealWriteQuestionView();
				}
			}
		});

		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		relativeLayout.addView(mTakePictureButton, params);
		// measure(0, 0) passes UNSPECIFIED for both sizes, so the card reports its natural height
		// before any layout. For example, a measured height of 600 moves the button centre 300
		// pixels below the middle.
		mQuestionCard.measure(0, 0);
		relativeLayout.setTranslationY(mQuestionCard.getMeasuredHeight() / 2);

		mother.addView(relativeLayout, fillParent);
	}

	/**
	 * Blacks out the preview everywhere except the card rectangle: a top strip cardMargin high,
	 * left and right strips filling the side gaps at card height, and a bottom block from the
	 * card's lower edge down. For example, a screen 1000 wide with a 960 card gives side strips 20
	 * wide.
	 */
	private void addTextureSurroundings(@NonNull ViewGroup mother, int cardWidth, int cardHeight, int cardMargin)
	{
		int sideDrawableWidth = (screenWidth - cardWidth) / 2;

		RelativeLayout.LayoutParams topTexture = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, cardMargin);
		RelativeLayout.LayoutParams leftTexture = new RelativeLayout.LayoutParams(sideDrawableWidth, cardHeight);
		RelativeLayout.LayoutParams rightTexture = new RelativeLayout.LayoutParams(sideDrawableWidth, cardHeight);
		RelativeLayout.LayoutParams bottomTexture = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		View topView = new View(this);
		View leftView = new View(this);
		View rightView = new View(this);
		View bottomView = new View(this);

		topView.setBackgroundColor(Color.BLACK);
		leftView.setBackgroundColor(Color.BLACK);
		rightView.setBackgroundColor(Color.BLACK);
		bottomView.setBackgroundColor(Color.BLACK);

		topView.setId(R.id.top_border);
		// The top strip needs an id so the BELOW rules can refer to it; the side strips and the
		// bottom block all start just under it.
		leftTexture.addRule(RelativeLayout.BELOW, topView.getId());
		leftTexture.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		rightTexture.addRule(RelativeLayout.BELOW, topView.getId());
		rightTexture.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		bottomTexture.addRule(RelativeLayout.BELOW, topView.getId());
		// Adding the card height to the top margin makes the bottom block start exactly at the
		// card's lower edge.
		bottomTexture.topMargin += mQuestionCard.getCardHeight();

		mother.addView(topView, topTexture);
		mother.addView(leftView, leftTexture);
		mother.addView(rightView, rightTexture);
		mother.addView(bottomView, bottomTexture);
	}

	/**
	 * Gives a view the card's width and height, a top margin of cardMargin and horizontal
	 * centring. That is the same rectangle the card gets in the form, which also has a top margin
	 * of cardMargin and centre gravity.
	 */
	private void addViewPlacedInWriteQuestionCard(@NonNull ViewGroup mother, @NonNull View viewToAdd, int cardWidth, int cardMargin)
	{
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(cardWidth, mQuestionCard.getCardHeight());
		params.setMargins(0, cardMargin, 0, 0);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		viewToAdd.setLayoutParams(params);
		mother.addView(viewToAdd);
	}

	/**
	 * If camera permission is missing, an explanation dialog is shown; its OK button makes the
	 * system request, whose answer arrives in onRequestPermissionsResult. The dialog's dismiss
	 * listener finishes the activity. With permission already granted the flow goes straight on to
	 * the categories.
	 */
	private void checkPermissions()
	{
		int perm = ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
		if(perm == PackageManager.PERMISSION_DENIED)
		{
			new CustomDialog.Builder(this).withTitle(R.string.access_camera_explanation_title).withText(R.string.access_camera_explanation_message).addButton(CustomDialog.Builder.ACTION_NEGATIVE, getText(R.string.general_cancel), null, true, true).addButton(CustomDialog.Builder.ACTION_POSITIVE, getText(R.string.general_ok), new View.OnClickListener() {
				@Override
				public void onClick(@NonNull View view)
				{
					MarshmallowPermissionHelper.checkOrRequestPermissions(WriteImageQuestionActivity.this, PERMISSION_REQUEST_CODE, Manifest.permission.CAMERA);
				}
			}, true, false).setDismissListener(new Runnable() {
				@Override
				public void run()
				{
					supportFinishAfterTransition();
				}
			}).setShowClose(false).setCancelable(true).build().show();
		}
		else
		{
			onPermissionsAccepted();
		}
	}

	/**
	 * Collects one message line per missing item, then shows them in one dialog and returns false;
	 * it returns true only when nothing is missing. Each empty wrong answer adds its own line. The
	 * question needs at least 10 characters after trimming: "Who won?" (8) plus an empty second
	 * wrong answer yields two lines and false.
	 */
	private boolean checkQuestionCompletion()
	{
		String correct = mCorrect.getText().toString().trim();
		String wrong1 = mWrong1.getText().toString().trim();
		String wrong2 = mWrong2.getText().toString().trim();
		String wrong3 = mWrong3.getText().toString().trim();
		String question = mQuestionCard.getQuestionText().trim();
		QkCategory category = mQuestionCard.getCategory();

		String alert = "";
		String missingQuestion = getString(R.string.write_missing_question);
		String missingWrong = getString(R.string.write_missing_wrong);
		String missingTerms = getString(R.string.write_missing_terms);
		String missingCategory = getString(R.string.write_missing_category);
		String missingCorrect = getString(R.string.write_missing_correct);

		if(correct.length() == 0)
		{
			alert = alert + missingCorrect + "\n";
		}
		if(wrong1.length() == 0)
		{
			alert = alert + missingWrong + "\n";
		}
		if(wrong2.length() == 0)
		{
			alert = alert + missingWrong + "\n";
		}
		if(wrong3.length() == 0)
		{
			alert = alert + missingWrong + "\n";
		}
		if(category == null)
		{
			alert = alert + missingCategory + "\n";
		}
		if(!termsCheckBox.isChecked())
		{
			alert = alert + missingTerms + "\n";
		}
		if(question.length() < 10)
		{
			alert = alert + missingQuestion + "\n";
		}

		boolean result;
		String title = getString(R.string.general_missing);
		if(alert.length() > 0 || category == null)
		{
			QkHelper.showCustomOkDialog(this, title, alert);
			result = false;
		}
		else
		{
			result = true;
		}
		return result;
	}

	/**
	 * Builds the whole screen. The root FrameLayout holds the ScrollView with the card and form,
	 * and the camera overlay above it. The overlay's children are added in drawing order, so the
	 * capture button added last is on top. Ends with setContentView and the action bar.
	 */
	private void drawUI()
	{
		// While the overlay is up, the root takes every touch, so the form underneath cannot be
		// scrolled or edited. A touch inside the capture button's screen bounds is passed on as a
		// direct click, because the overlay would otherwise block it.
		ViewGroup mother = new FrameLayout(this) {
			private boolean viewContains(@NonNull View v, float rx, float ry)
			{
				int[] l = new int[2];
				v.getLocationOnScreen(l);
				int x = l[0];
				int y = l[1];
				int w = v.getWidth();
				int h = v.getHeight();

				// Raw event coordinates are screen based, so they are compared against
				// getLocationOnScreen; both edges count as inside.
				return x <= rx && x + w >= rx && y <= ry && y + h >= ry;
			}

			@Override
			public boolean onInterceptTouchEvent(MotionEvent event)
			{
				if(viewContains(mTakePictureButton, event.getRawX(), event.getRawY()))
				{
					mTakePictureButton.performClick();
				}
				return isTakingPicture;
			}
		};

		RelativeLayout overlay = new RelativeLayout(this);
		overlay.setId(R.id.overlay);

		ScrollView mainScroller = new ScrollView(this);

		ViewGroup.LayoutParams fillParent = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		mother.addView(mainScroller, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		mother.addView(overlay, fillParent);
		mother.setId(R.id.mother);

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View root = inflater.inflate(R.layout.write_image_question, null);
		termsCheckBox = (CheckBox) root.findViewById(R.id.checkBox);
		// Enterprise builds tint the terms checkbox white in every state; the cast relies on the
		// layout supplying an AppCompatCheckBox.
		if(ProductHelper.getProduct(this) == ProductHelper.PRODUCT_QUIZKAMPEN_ENTERPRISE)
		{
			AppCompatCheckBox appCompatCheckBox = (AppCompatCheckBox) termsCheckBox;
			appCompatCheckBox.setSupportButtonTintList(new ColorStateList(new int[][] {StateSet.WILD_CARD}, new int[] {Color.WHITE}));
		}
		TextView eula = (TextView) root.findViewById(R.id.eula);
		eula.setMovementMethod(LinkMovementMethod.getInstance());
		boolean isEnterprise = ProductHelper.getProduct(this) == ProductHelper.PRODUCT_QUIZKAMPEN_ENTERPRISE;
		// The terms link takes one of two URL forms depending on the product. The enterprise form
		// also goes through tokenizeUrl. It is then wrapped in an anchor, appended to the existing
		// text, parsed as HTML and stripped of underlines.
		String url = String.format(isEnterprise ? "%s/terms-conditions?" : "%s/?infopage=terms_conditions", ProductHelper.getBackendLink(this));
		url = String.format("<a href=\"%s\">%s</a>", isEnterprise ? QkEnterpriseConfigurationHelper.getInstance(this).tokenizeUrl(url, false) : url, getString(R.string.write_question_terms));
		eula.setText(removeUnderlines((Spannable.Factory.getInstance().newSpannable(Html.fromHtml(eula.getText().toString() + " " + url)))));
		eula.setLinkTextColor(ProductHelper.getProduct(this) == ProductHelper.PRODUCT_PIXDUEL ? Color.parseColor("#ff6b6b") : Color.GREEN);

		// The card takes 96% of the screen width and the margin is half of what is left: a 1080
		// pixel screen gives a card of 1036 (1036.8 truncated) and a margin of 22.
		int cardSmoothWidth = (int) (0.96 * (double) screenWidth);
		int cardMargin = (screenWidth - cardSmoothWidth) / 2;
		mQuestionCard = new WriteQuestionCard(this, cardSmoothWidth, mCategories);

		FrameLayout motherOfAll = new FrameLayout(this);
		LinearLayout mainLayout = new LinearLayout(this);
		mainLayout.setOrientation(LinearLayout.VERTICAL);

		hideKeyboardOnClick(mainLayout);

		LinearLayout.LayoutParams writeQuestionParams = new LinearLayout.LayoutParams(cardSmoothWidth, mQuestionCard.getCardHeight());
		writeQuestionParams.setMargins(0, cardMargin, 0, cardMargin);
		writeQuestionParams.gravity = Gravity.CENTER;
		mainLayout.addView(mQuestionCard, writeQuestionParams);

		LinearLayout.LayoutParams rootParams = new LinearLayout.LayoutParams(cardSmoothWidth, ViewGroup.LayoutParams.MATCH_PARENT);
		rootParams.gravity = Gravity.CENTER;
		mainLayout.addView(root, rootParams);

		motherOfAll.addView(mainLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		mainScroller.addView(motherOfAll, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		View submitButton = root.findViewById(R.id.submitQuestionButton);
		if(submitButton != null)
		{
			submitButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(@NonNull View view)
				{
					// Values are trimmed again here, so the upload sends exactly what the
					// validation checked.
					if(checkQuestionCompletion())
					{
						final String correct = mCorrect.getText().toString().trim();
						final String wrong1 = mWrong1.getText().toString().trim();
						final String wrong2 = mWrong2.getText().toString().trim();
						final String wrong3 = mWrong3.getText().toString().trim();
						final String question = mQuestionCard.getQuestionText().trim();
						final QkCategory category = mQuestionCard.getCategory();

						// Compresses the card's background image off the UI thread on the shared
						// AsyncTask thread pool.
						new AsyncTask<Bitmap, Void, byte[]>() {
							private ProgressDialog mDialog;

							// PNG is lossless, so the quality argument of 100 has no effect on the
							// output.
							@Override
							protected byte[] doInBackground(Bitmap... bitmap)
							{
								ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
								bitmap[0].compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
								return byteArrayOutputStream.toByteArray();
							}

							// The upload is only queued here and the progress dialog is dismissed
							// right away, so the dialog covers compression only, not the network
							// call. On success the text fields are cleared, and a response that
							// holds a user object is stored through saveUserRequest. Dismissing an
							// error dialog finishes the activity.
							@Override
							protected void onPostExecute(@NonNull byte[] bytes)
							{
								QkApiWrapper.getInstance(WriteImageQuestionActivity.this).postImageQuestion(question, correct, wrong1, wrong2, wrong3, category.getCategoryId(), mUser.getStringId(), mUser.getName(), bytes).enqueue(new QkErrorTriggersDialogCallback(WriteImageQuestionActivity.this) {

									@Override
									protected void onApiSuccess(JSONObject jsonObject)
									{
										mQuestionCard.resetText();
										mCorrect.setText("");
										mWrong1.setText("");
										mWrong2.setText("");
										mWrong3.setText("");

										JSONObject userObject = jsonObject.optJSONObject("user");
										if(userObject != null)
										{
											QkGaeJsonHelper.saveUserRequest(WriteImageQuestionActivity.this, jsonObject, new DatabaseHandler(WriteImageQuestionActivity.this));
										}
									}

									@Override
									protected void onErrorDialogDismissed()
									{
										WriteImageQuestionActivity.this.finish();
									}
								});

								if(mDialog != null && mDialog.isShowing())
								{
									mDialog.dismiss();
								}
							}

							@Override
							protected void onPreExecute()
							{
								// Runs on the UI thread before compression starts, so the dialog
								// is showing while the bitmap is encoded.
								mDialog = ProgressDialog.show(WriteImageQuestionActivity.this, "", getString(R.string.general_loading));
							}
						}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mQuestionCard.getBackgroundImage());
					}
				}
			});
		}

		// These fields are assigned after the submit listener is created; that is fine because the
		// listener reads them only when clicked.
		mCorrect = (WriteQuestionAlternative) root.findViewById(R.id.correctEditText);
		mWrong1 = (WriteQuestionAlternative) root.findViewById(R.id.wrongEditText1);
		mWrong2 = (WriteQuestionAlternative) root.findViewById(R.id.wrongEditText2);
		mWrong3 = (WriteQuestionAlternative) root.findViewById(R.id.wrongEditText3);

		FeoGraphicsHelper.addAlternativeButtonStyle(this, mCorrect, cardSmoothWidth);
		FeoGraphicsHelper.addAlternativeButtonStyle(this, mWrong1, cardSmoothWidth);
		FeoGraphicsHelper.addAlternativeButtonStyle(this, mWrong2, cardSmoothWidth);
		FeoGraphicsHelper.addAlternativeButtonStyle(this, mWrong3, cardSmoothWidth);

		// Each alternative gets half the card margin on two of its sides, a different pair for
		// each. For example, a card margin of 22 gives 11 pixel margins.
		int alternativeButtonMargin = cardMargin / 2;

		LinearLayout.LayoutParams alternativeButtonParams = (LinearLayout.LayoutParams) mCorrect.getLayoutParams();
		ViewHelper.setMarginCompat(mCorrect.getContext(), alternativeButtonParams, 0, 0, alternativeButtonMargin, alternativeButtonMargin);
		mCorrect.setLayoutParams(alternativeButtonParams);

		alternativeButtonParams = (LinearLayout.LayoutParams) mWrong1.getLayoutParams();
		ViewHelper.setMarginCompat(mWrong1.getContext(), alternativeButtonParams, alternativeButtonMargin, 0, 0, alternativeButtonMargin);
		mWrong1.setLayoutParams(alternativeButtonParams);

		alternativeButtonParams = (LinearLayout.LayoutParams) mWrong2.getLayoutParams();
		ViewHelper.setMarginCompat(mWrong2.getContext(), alternativeButtonParams, 0, alternativeButtonMargin, alternativeButtonMargin, 0);
		mWrong2.setLayoutParams(alternativeButtonParams);

		alternativeButtonParams = (LinearLayout.LayoutParams) mWrong3.getLayoutParams();
		ViewHelper.setMarginCompat(mWrong3.getContext(), alternativeButtonParams, alternativeButtonMargin, alternativeButtonMargin, 0, 0);
		mWrong3.setLayoutParams(alternativeButtonParams);

		// The camera layer goes into the overlay first, so the masks, corners and capture button
		// drawn after it cover it. The delete button goes into the scrolled content instead, so it
		// moves with the card.
		addCameraTexture(overlay);
		addTextureSurroundings(overlay, cardSmoothWidth, mQuestionCard.getCardHeight(), cardMargin);
		addCornerOverlay(overlay, cardSmoothWidth, cardMargin);
		addDeleteButton(this, motherOfAll);
		addTakePictureButton(overlay);

		// Keeps the display on while this screen is shown.
		mother.setKeepScreenOn(true);

		setContentView(mother);
		initActionBar();
	}

	private void extractUser()
	{
		DatabaseHandler db = new DatabaseHandler(this);
		// Requires the launching intent to carry extras with the user id under
		// DatabaseHandler.KEY_USER_ID.
		mUser = db.getUser(getIntent().getExtras().getLong(DatabaseHandler.KEY_USER_ID));
	}

	/**
	 * Common continuation for both granted paths: permission already held, or granted through the
	 * system request.
	 */
	private void onPermissionsAccepted()
	{
		requestCategories();
	}

	/**
	 * Replaces every URLSpan with an URLSpanNoUnderline over the same range, keeping the URL but
	 * dropping the underline. The passed Spannable is changed in place and returned.
	 */
	private Spannable removeUnderlines(Spannable s)
	{
		for(URLSpan span : s.getSpans(0, s.length(), URLSpan.class))
		{
			int start = s.getSpanStart(span);
			int end = s.getSpanEnd(span);

			s.removeSpan(span);
			span = new URLSpanNoUnderline(span.getURL());
			s.setSpan(span, start, end, 0);
		}
		return s;
	}

	/**
	 * Fetches the categories from the server. Each entry under "categories" is parsed; entries the
	 * helper returns null for, or that fail to parse, are skipped, and the rest are saved to the
	 * database. The screen is only drawn after this request succeeds.
	 */
	private void requestCategories()
	{
		QkApiWrapper.getInstance(this).getCategories().enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(this) {

			@Override
			protected void onApiSuccess(JSONObject jsonObject)
			{
				List<QkCategory> categories;

				DatabaseHandler databaseHandler = new DatabaseHandler(WriteImageQuestionActivity.this);
				JSONObject categoriesObject = jsonObject.optJSONObject("categories");
				categories = new ArrayList<>();
				for(Iterator<String> i = categoriesObject.keys(); i.hasNext(); )
				{
					String key = i.next();

					try
					{
						QkCategory category = QkGaeJsonHelper.customCategoryFromInsideJson(categoriesObject.getJSONObject(key));
						if(category != null)
						{
							// A category without a name takes the key itself as its name.
							if(TextUtils.isEmpty(category.getName(WriteImageQuestionActivity.this)))
							{
								category.setName(key);
							}
							categories.add(category);
							// The list saved here grows with each parsed entry, so the full list
							// is saved after the last one.
							databaseHandler.saveCategories(categories);
						}
					}
					catch(JSONException e)
					{
						//noinspection CallToPrintStackTrace
						e.printStackTrace(System.err);
					}
				}

				// setCategories must run before drawUI, because drawUI passes mCategories to the
				// WriteQuestionCard constructor.
				setCategories(categories);
				drawUI();
			}
		});
	}

	/**
	 * Called from revealWriteQuestionView once a photo is in the card, so text saved before a
	 * restart reappears on the new form. Only non-empty extras overwrite a field, a missing
	 * category index reads as -1, and a missing terms flag leaves the box unchecked.
	 */
	private void restoreQuestionInfo()
	{
		if(!TextUtils.isEmpty(getIntent().getStringExtra(KEY_QUESTION_TEXT)))
		{
			mQuestionCard.setQuestionText(getIntent().getStringExtra(KEY_QUESTION_TEXT));
		}
		if(getIntent().getIntExtra(KEY_CATEGORY_INDEX, -1) != -1)
		{
			// The -1 check above already proved the extra is present, so the default of 0 is never
			// used.
			int index = getIntent().getIntExtra(KEY_CATEGORY_INDEX, 0);
			mQuestionCard.setCategoryIndex(index);
		}
		if(!TextUtils.isEmpty(getIntent().getStringExtra(KEY_ANSWER_CORRECT)))
		{
			mCorrect.setText(getIntent().getStringExtra(KEY_ANSWER_CORRECT));
		}
		if(!TextUtils.isEmpty(getIntent().getStringExtra(KEY_ANSWER_WRONG_1)))
		{
			mWrong1.setText(getIntent().getStringExtra(KEY_ANSWER_WRONG_1));
		}
		if(!TextUtils.isEmpty(getIntent().getStringExtra(KEY_ANSWER_WRONG_2)))
		{
			mWrong2.setText(getIntent().getStringExtra(KEY_ANSWER_WRONG_2));
		}
		if(!TextUtils.isEmpty(getIntent().getStringExtra(KEY_ANSWER_WRONG_3)))
		{
			mWrong3.setText(getIntent().getStringExtra(KEY_ANSWER_WRONG_3));
		}
		termsCheckBox.setChecked(getIntent().getBooleanExtra(KEY_ACCEPTED_CONDITIONS, false));
	}

	/**
	 * Swaps the camera overlay for the form. The delete button is placed level with the card's
	 * middle and saved fields are restored. On Honeycomb MR1 and later the overlay fades out over
	 * 400 ms and is removed, then the delete button slides in; without animation it is moved into
	 * place at once. Clearing isTakingPicture lets touches reach the form.
	 */
	private void revealWriteQuestionView()
	{
		final View overlay = findViewById(R.id.overlay);
		final View mTakePictureButton = this.mTakePictureButton;

		if(overlay != null)
		{
			// For example, a card at y 22 that is 600 high with a 150 pixel button gives y = 22 +
			// 225 = 247.
			mDeleteButton.setY(mQuestionCard.getY() + (mQuestionCard.getHeight() - mDeleteButton.getHeight()) / 2);
			restoreQuestionInfo();

			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1)
			{
				overlay.animate().setDuration(400).alpha(0.0f).setListener(new Animator.AnimatorListener() {
					@Override
					public void onAnimationStart(Animator animator)
					{
					}

					@Override
					@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
					public void onAnimationEnd(Animator animator)
					{
						overlay.setVisibility(View.GONE);
						ViewGroup mother = (ViewGroup) findViewById(R.id.mother);
						if(mother != null)
						{
							mother.removeView(overlay);
						}

						// The button starts at X = screenWidth, so moving it left by its own width
						// leaves its right edge flush with the screen edge, as in the fallback
						// below.
						mDeleteButton.animate().xBy(-mDeleteButton.getWidth()).setDuration(400).setListener(new Animator.AnimatorListener() {
							@Override
							public void onAnimationStart(Animator animator)
							{
							}

							@Override
							public void onAnimationEnd(Animator animator)
							{
							}

							@Override
							public void onAnimationCancel(Animator animator)
							{
							}

							@Override
							public void onAnimationRepeat(Animator animator)
							{
							}
						});
					}

					@Override
					public void onAnimationCancel(Animator animator)
					{
					}

					@Override
					public void onAnimationRepeat(Animator animator)
					{
					}
				});

				// Moving down by a full screen height puts the capture button off screen from any
				// starting position.
				mTakePictureButton.animate().setDuration(400).translationY(screenHeight);
			}
			else
			{
				overlay.setVisibility(View.GONE);
				ViewGroup mother = (ViewGroup) findViewById(R.id.mother);
				if(mother != null)
				{
					mother.removeView(overlay);
				}

				mDeleteButton.setX(screenWidth - mDeleteButton.getWidth());
				mDeleteButton.bringToFront();
			}
			isTakingPicture = false;
		}
	}

	/**
	 * Marks this screen as seen in the settings and loads the user, who is needed later for the
	 * credit line and the upload.
	 */
	private void runSetupOperations()
	{
		QkSettingsHelper.setHasSeenWiq(this);
		extractUser();
	}

	private void setBitmapInCard(@NonNull Bitmap bitmap)
	{
		mQuestionCard.setBackgroundBitmap(bitmap);
		// The credit line is built from a string template with the user's name.
		mQuestionCard.addCopyrightView(getResources().getString(R.string.credits_template, mUser.getName()));
	}

	/**
	 * Refills the existing list instead of replacing it, then sorts by display name with null
	 * entries last. For example, comparing null with a category returns 1, so the null goes after
	 * it.
	 */
	private void setCategories(List<QkCategory> categories)
	{
		if(mCategories == null)
		{
			mCategories = new ArrayList<>();
		}
		else
		{
			mCategories.clear();
		}
		mCategories.addAll(categories);
		Collections.sort(mCategories, new Comparator<QkCategory>() {
			@Override
			public int compare(QkCategory category, QkCategory category1)
			{
				return category == null ? category1 == null ? 0 : 1 : category1 == null ? -1 : category.getName(WriteImageQuestionActivity.this).compareTo(category1.getName(WriteImageQuestionActivity.this));
			}
		});
	}

	@Override
	public void initActionBar()
	{
		// The action bar button opens the url_wikipedia string in QkWebActivity, passed as the
		// "KEY_URL" extra.
		generateActionBar(getString(R.string.menu_check_facts), new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				String url = getString(R.string.url_wikipedia);
				Intent intent = new Intent(WriteImageQuestionActivity.this, QkWebActivity.class);
				intent.putExtra("KEY_URL", url);
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState)
	{
		// The UI is not built here; it waits for the permission check and the category request.
		super.onCreate(savedInstanceState);

		runSetupOperations();
		checkPermissions();
	}

	@Override
	protected void onPause()
	{
		// Releases the camera before pausing so the device camera is free while this screen is in
		// the background.
		if(mCameraListener != null)
		{
			mCameraListener.releaseCameraAndPreview();
		}
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// A texture that stayed available across a pause does not fire onSurfaceTextureAvailable
		// again, so the listener is called by hand to reopen the camera that onPause released.
		// Only while the overlay is still up.
		if(mCameraListener != null && isTakingPicture && mTextureView != null && mTextureView.isAvailable())
		{
			mCameraListener.onSurfaceTextureAvailable(mTextureView.getSurfaceTexture(), mTextureView.getWidth(), mTextureView.getHeight());
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// The same result is also forwarded to the imported WidespacePermissionCallback.
		WidespacePermissionCallback.onRequestPermissionsResult(requestCode, permissions, grantResults);

		if(requestCode == PERMISSION_REQUEST_CODE)
		{
			// Any single denial opens this app's system settings page and finishes the activity.
			// Otherwise categories are requested; with an empty result array the loop does not run
			// and that path is taken.
			for(int result : grantResults)
			{
				if(result == PackageManager.PERMISSION_DENIED)
				{
					Intent intent = new Intent();
					intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.setData(Uri.parse("package:" + getPackageName()));
					// The settings screen is opened in a new task, kept out of history and out of
					// recents.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
					intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
					startActivity(intent);
					supportFinishAfterTransition();
					return;
				}
			}
			onPermissionsAccepted();
		}
	}

	/**
	 * Keeps the link colour and click handling of URLSpan and only turns the underline off.
	 */
	private class URLSpanNoUnderline extends URLSpan
	{
		public URLSpanNoUnderline(String url)
		{
			super(url);
		}

		@Override
		public void updateDrawState(TextPaint paint)
		{
			super.updateDrawState(paint);
			paint.setUnderlineText(false);
		}
	}

	/**
	 * Owns the Camera. It opens the camera when the surface is ready, sets display orientation and
	 * parameters, and starts the preview. The camera is released when the surface is destroyed and
	 * when the activity pauses. It keeps the activity to read the display rotation and reach its
	 * TextureView.
	 */
	private static class CameraSurfaceTextureListener implements TextureView.SurfaceTextureListener
	{
		private Camera mCamera;
		private Activity mActivity;
		/**
		 * Filled in onSurfaceTextureAvailable for the opened camera and read by
		 * setupCameraDisplayRotation, so it must be filled before that call.
		 */
		private final Camera.CameraInfo mCameraInfo = new Camera.CameraInfo();

		public CameraSurfaceTextureListener(@NonNull Activity activity)
		{
			mActivity = activity;
		}

		/**
		 * Returns the first back-facing camera index, otherwise the first front-facing one,
		 * otherwise -1.
		 */
		private static int findBackCameraIdWithFallbackToFront()
		{
			int result = -1;
			int numberOfCameras = Camera.getNumberOfCameras();

			for(int i = 0; i < numberOfCameras; i++)
			{
				Camera.CameraInfo info = new Camera.CameraInfo();
				Camera.getCameraInfo(i, info);
				if(info.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
				{
					result = i;
					break;
				}
			}
			if(result == -1)
			{
				result = findFrontCameraId();
			}
			return result;
		}

		private static int findFrontCameraId()
		{
			int result = -1;
			int numberOfCameras = Camera.getNumberOfCameras();

			for(int i = 0; i < numberOfCameras; i++)
			{
				Camera.CameraInfo info = new Camera.CameraInfo();
				Camera.getCameraInfo(i, info);
				if(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
				{
					result = i;
					break;
				}
			}
			return result;
		}

		/**
		 * The null check lets repeated calls skip the camera part after the first release. The
		 * cast assumes the activity passed in is a WriteImageQuestionActivity.
		 */
		private void releaseCameraAndPreview()
		{
			if(mCamera != null)
			{
				mCamera.stopPreview();
				mCamera.release();
				mCamera = null;
			}
			if(((WriteImageQuestionActivity) mActivity).mTextureView != null)
			{
				((WriteImageQuestionActivity) mActivity).mTextureView.destroyDrawingCache();
			}
		}

		/**
		 * Combines the camera's mounting angle with the display rotation. For a back camera
		 * mounted at 90 on a display rotated 90: (90 - 90 + 360) % 360 = 0. For a front camera
		 * mounted at 270 on an unrotated display: 270, then (360 - 270) % 360 = 90.
		 */
		private void setupCameraDisplayRotation()
		{
			int degrees = 0;
			int rotation = mActivity.getWindowManager().getDefaultDisplay().getRotation();
			switch(rotation)
			{
				case Surface.ROTATION_0:
					degrees = 0;
					break;
				case Surface.ROTATION_90:
					degrees = 90;
					break;
				case Surface.ROTATION_180:
					degrees = 180;
					break;
				case Surface.ROTATION_270:
					degrees = 270;
					break;
			}

			int result;
			if(mCameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
			{
				result = (mCameraInfo.orientation + degrees) % 360;
				result = (360 - result) % 360;  // compensate the mirror
			}
			else
			{
				result = (mCameraInfo.orientation - degrees + 360) % 360;
			}
			mCamera.setDisplayOrientation(result);
		}

		/**
		 * Turns on continuous picture focus and the steady-photo scene mode when supported, sets
		 * the image-stabilizer and denoise keys only when the parameter string mentions them, and
		 * picks the largest preview size. All changes are applied with one setParameters call.
		 */
		private void setupCameraParameters()
		{
			Camera.Parameters params = mCamera.getParameters();
			if(params != null)
			{
				List<String> focusModes = params.getSupportedFocusModes();
				if(focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
				{
					params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
				}

				List<String> sceneModes = params.getSupportedSceneModes();
				if(sceneModes != null && sceneModes.contains(Camera.Parameters.SCENE_MODE_STEADYPHOTO))
				{
					params.setSceneMode(Camera.Parameters.SCENE_MODE_STEADYPHOTO);
				}

				// flatten yields the whole parameter set as one key=value string, so the contains
				// checks detect keys not covered by the typed API.
				String flat = params.flatten();
				if(flat.contains("image-stabilizer"))
				{
					params.set("image-stabilizer", "ois");
				}

				String denoiseValues = params.get("denoise-values");
				if(flat.contains("denoise") && denoiseValues != null && denoiseValues.contains("denoise-on"))
				{
					params.set("denoise", "denoise-on");
				}

				List<Camera.Size> sizes = params.getSupportedPreviewSizes();
				if(sizes != null && !sizes.isEmpty())
				{
					// Largest preview size first
					Collections.sort(sizes, new Comparator<Camera.Size>() {
						@Override
						public int compare(Camera.Size a, Camera.Size b)
						{
							// Sorts by pixel area in descending order, with null entries first:
							// 1920x1080 (2073600 pixels) comes before 1280x720 (921600).
							return a == null ? b == null ? 0 : -1 : b == null ? 1 : a.width * a.height > b.width * b.height ? -1 : 1;
						}
					});
					params.setPreviewSize(sizes.get(0).width, sizes.get(0).height);
				}

				mCamera.setParameters(params);
			}
		}

		@Override
		public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int i, int i2)
		{
			// The camera info must be read before setupCameraDisplayRotation uses it, and
			// parameters are set before the preview starts.
			int cameraId = findBackCameraIdWithFallbackToFront();
			mCamera = Camera.open(cameraId);
			Camera.getCameraInfo(cameraId, mCameraInfo);
			setupCameraDisplayRotation();
			setupCameraParameters();

			try
			{
				mCamera.setPreviewTexture(surfaceTexture);
				mCamera.startPreview();
			}
			catch(IOException ioe)
			{
				// If the preview texture cannot be set, the error is only logged and the camera
				// stays open until releaseCameraAndPreview.
				Log.e(TAG, ioe.getClass().getName(), ioe);
			}
		}

		@Override
		public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int i, int i2)
		{

		}

		@Override
		public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture)
		{
			releaseCameraAndPreview();
			// Returning true lets the TextureView release the SurfaceTexture itself once the
			// camera has been freed.
			return true;
		}

		@Override
		public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture)
		{

		}
	}
}
