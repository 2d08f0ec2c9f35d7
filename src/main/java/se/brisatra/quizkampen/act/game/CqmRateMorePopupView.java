/*
 * Shows a popup with a message, a divider and two stacked buttons, Yes and No thanks. Each button
 * calls a listener passed in by the caller. updateText puts the ticket count into the message.
 */
package se.brisatra.quizkampen.act.game;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import se.brisatra.quizkampen.adapters.QkColorHelper;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.views.ImageShrinkTitleButton2;

public class CqmRateMorePopupView extends RelativeLayout {
  
  private TextView textView;
  public LifelinePopupView lifelinePopupView;

  public CqmRateMorePopupView(Context context, int width, int height, OnClickListener onContinueClickListener, OnClickListener onExitClickListener) {
    super(context);
    // The popup drops a quarter of the display height from the top, for example 480 on a 1920-high
    // display.
    int margin = getResources().getDisplayMetrics().heightPixels / 4;

    lifelinePopupView = new LifelinePopupView(context, width, QkColorHelper.colorFromResource(context, R.color.default_background));
    lifelinePopupView.setPopupTitle(getContext().getResources().getString(R.string.workshop_review_complete_title));

    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT );
    params.setMargins(0, margin, 0, 0);
    lifelinePopupView.setLayoutParams(params);

    
    LinearLayout layout = new LinearLayout(context);
    layout.setOrientation(LinearLayout.VERTICAL);
    
    textView = new TextView(context);
    textView.setTypeface(FeoGraphicsHelper.getRegularFont(context));
    FeoGraphicsHelper.addMiguelStyle3(textView);
    int padding = (int) getResources().getDimension(R.dimen.qk_list_top_margin);
    textView.setPadding(padding, padding, padding, 0);
    layout.addView(textView);
    
    ImageView dividier = new ImageView(getContext());
    dividier.setImageResource(R.drawable.black_divider_line);
    LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT );
    params2.gravity = Gravity.CENTER_HORIZONTAL;
    params2.setMargins(0, padding, 0, 0);
    layout.addView(dividier, params2);
    
    FrameLayout continueBtn = initContinueButton(width, onContinueClickListener);
    FrameLayout exitBtn = initExitButton(width, onExitClickListener);
    layout.addView(continueBtn);
    layout.addView(exitBtn);
        
    // mutate() keeps the corner change on this instance. The radii pairs square the top corners
    // and round the bottom ones.
    GradientDrawable bg = (GradientDrawable)lifelinePopupView.popupBackground.mutate();
    bg.setCornerRadii(new float[]{0,0,0,0,10,10,10,10});
    layout.setBackgroundDrawable(bg);
    // A clickable panel takes the touches that land on it instead of letting them reach the views
    // behind.
    layout.setClickable(true);
    lifelinePopupView.addDescriptionView(layout);
    addView(lifelinePopupView);
  }

  private FrameLayout initContinueButton(final int width, OnClickListener onClick){
    // Both buttons are 40% of the given width and centred. The Yes frame pads above and below and
    // the exit frame pads only below, so the buttons are one padding apart.
    final int buttonWidth = (int) (width * 0.4f);
    final ImageShrinkTitleButton2 continueButton = new ImageShrinkTitleButton2(getContext(), getContext().getString(R.string.general_yes), null, buttonWidth, R.drawable.questions_continue_button,R.drawable.questions_continue_button, false);
    continueButton.titleTextView.setTypeface(FeoGraphicsHelper.getBoldFont(getContext()));
    continueButton.setOnClickListener(onClick);
    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(buttonWidth, LayoutParams.WRAP_CONTENT);
    params.gravity = Gravity.CENTER;
    
    FrameLayout frameLayout = new FrameLayout(getContext());
    int padding = (int) getResources().getDimension(R.dimen.qk_list_top_margin);
    frameLayout.setPadding(0, padding, 0, padding);
    frameLayout.addView(continueButton, params);
    return frameLayout;
   }

  private FrameLayout initExitButton(final int width, OnClickListener onClick){
     final int buttonWidth = (int) (width * 0.4f);
     final ImageShrinkTitleButton2 exitButton = new ImageShrinkTitleButton2(getContext(), getContext().getString(R.string.general_no_thanks), null, buttonWidth, R.drawable.questions_exit_button,R.drawable.questions_exit_button, false);
     exitButton.titleTextView.setTypeface(FeoGraphicsHelper.getBoldFont(getContext()));
     exitButton.setOnClickListener(onClick);
     FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(buttonWidth, LayoutParams.WRAP_CONTENT);
     params.gravity = Gravity.CENTER;
     FrameLayout frameLayout = new FrameLayout(getContext());
     int padding = (int) getResources().getDimension(R.dimen.qk_list_top_margin);
     frameLayout.setPadding(0, 0, 0, padding);
     frameLayout.addView(exitButton, params);
     return frameLayout;
   }

  public void updateText(int numTickets){
    String text = getResources().getString(R.string.workshop_review_complete_message);
    // If the resource string does not fit the integer argument, the exception is swallowed and the
    // unformatted resource text is shown.
    try{
      text = String.format(text,numTickets);
    }catch(Exception e){
      
    }
    
    textView.setText(text);
  }
  
}
