/*
 * Shows a report popup with a message, a divider, a fixed-height scrolling list of complaint
 * checkboxes and an OK button wired to the caller's listener. setComplaintTypes rebuilds the
 * checkboxes from data, storing each complaint type in the R.id.TAG_CELL_TYPE tag.
 * getAllComplaints, getComplaints and resetCheckbox then read or clear those checkboxes in list
 * order. The getters cast every child of complaintTypesWrapper to CheckBox, so that container must
 * hold only the checkboxes added by setComplaintTypes.
 */
package se.brisatra.quizkampen.act.game;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.Gravity;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

import se.brisatra.quizkampen.adapters.QkColorHelper;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.DpHelper;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.models.QkCqmComplaintData;
import se.brisatra.quizkampen.views.ImageShrinkTitleButton2;

@SuppressLint("ViewConstructor")
public class CqmComplaintPopupView extends RelativeLayout {
  /**
   * Stays empty until setRatedText fills it.
   */
  private TextView textView;
  public LifelinePopupView lifelinePopupView;
  private LinearLayout complaintTypesWrapper;

  public CqmComplaintPopupView(Context context, final int screenWidth, int screenHeight, OnClickListener onReportClickListener) {
    super(context);
    final int margin = (int) getResources().getDimension(R.dimen.qk_list_top_margin);
    // The same list margin is used for the divider's vertical spacing, the panel padding and the
    // gap above the OK button.
    final int verticalMargin = margin;

    final int popupTopMargin = (int) getResources().getDimension(R.dimen.pop_up_top_margin);

    lifelinePopupView = new LifelinePopupView(context, screenWidth, QkColorHelper.colorFromResource(context, R.color.default_background));
    lifelinePopupView.setPopupTitle(context.getResources().getString(R.string.workshop_report_title));

    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    params.setMargins(0, popupTopMargin, 0, 0);
    lifelinePopupView.setLayoutParams(params);
    LinearLayout layout = new LinearLayout(context);
    layout.setOrientation(LinearLayout.VERTICAL);

    textView = new TextView(context);
    textView.setTypeface(FeoGraphicsHelper.getRegularFont(context));
    FeoGraphicsHelper.addMiguelStyle3(textView);
    layout.addView(textView);

    ImageView dividier = new ImageView(getContext());
    dividier.setImageResource(R.drawable.black_divider_line);
    LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    params2.gravity = Gravity.CENTER_HORIZONTAL;
    params2.setMargins(0, verticalMargin, 0, verticalMargin);
    layout.addView(dividier, params2);

    ScrollView scrollView = new ScrollView(context);
    complaintTypesWrapper = new LinearLayout(context);
    complaintTypesWrapper.setOrientation(LinearLayout.VERTICAL);

    scrollView.addView(complaintTypesWrapper);
    // The complaint list takes 3/11 of the screen height, for example 300 on an 1100-high screen.
    // Longer lists scroll.
    int popupTextHeight = screenHeight * 3 / 11;
    LinearLayout.LayoutParams scrollViewParam = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, popupTextHeight);
    scrollView.setLayoutParams(scrollViewParam);


    // disable default android fading on scrollbar
    scrollView.setScrollbarFadingEnabled(false);
    layout.addView(scrollView);

    FrameLayout submitButton = initSubmitButton(screenWidth, onReportClickListener);
    submitButton.setPadding(0, margin, 0, 0);
    layout.addView(submitButton);

    // mutate() keeps the corner change on this popup's own background. The radii pairs give square
    // top corners and rounded bottom corners.
    GradientDrawable bg = (GradientDrawable) lifelinePopupView.popupBackground.mutate();
    bg.setCornerRadii(new float[]{0, 0, 0, 0, 10, 10, 10, 10});
    layout.setBackgroundDrawable(bg);

    // A clickable panel takes the touches that land on it, so they do not fall through to the
    // views behind the popup.
    layout.setClickable(true);
    layout.setPadding(margin, margin, margin, margin);
    lifelinePopupView.addDescriptionView(layout);
    addView(lifelinePopupView);
  }

  private FrameLayout initSubmitButton(final int width, OnClickListener onReportClickListener) {
    // The OK button is 40% of the given screen width, for example 432 of 1080. It is centred in a
    // full-width FrameLayout.
    final int buttonWidth = (int) (width * 0.4f);
    final ImageShrinkTitleButton2 submitButton = new ImageShrinkTitleButton2(getContext(), getContext().getString(R.string.general_ok), null, buttonWidth, R.drawable.add_friend_button_selector, R.drawable.game_grey_button_small_up, false);
    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(buttonWidth, LayoutParams.WRAP_CONTENT);
    params.gravity = Gravity.CENTER;
    submitButton.setOnClickListener(onReportClickListener);

    FrameLayout wrapper = new FrameLayout(getContext());
    wrapper.addView(submitButton, params);

    return wrapper;
  }

  /**
   * Returns every complaint type in display order, whether checked or not. The list is empty
   * before setComplaintTypes has added anything.
   */
  public ArrayList<String> getAllComplaints() {
    ArrayList<String> list = new ArrayList<String>(10);

    for (int i = 0; i < complaintTypesWrapper.getChildCount(); i++) {
      CheckBox child = (CheckBox) complaintTypesWrapper.getChildAt(i);
      String tag = (String) child.getTag(R.id.TAG_CELL_TYPE);
      list.add(tag);
    }
    return list;
  }

  /**
   * true returns the types of checked boxes and false the types of unchecked ones. Together the
   * two calls cover exactly what getAllComplaints returns.
   */
  public ArrayList<String> getComplaints(boolean onlyCheckedComplaints) {
    ArrayList<String> list = new ArrayList<String>(10);

    for (int i = 0; i < complaintTypesWrapper.getChildCount(); i++) {
      CheckBox child = (CheckBox) complaintTypesWrapper.getChildAt(i);

      if (onlyCheckedComplaints && child.isChecked()) {
        String tag = (String) child.getTag(R.id.TAG_CELL_TYPE);
        list.add(tag);
      }

      if (!onlyCheckedComplaints && !child.isChecked()) {
        String tag = (String) child.getTag(R.id.TAG_CELL_TYPE);
        list.add(tag);
      }
    }
    return list;
  }

  public void resetCheckbox() {
    for (int i = 0; i < complaintTypesWrapper.getChildCount(); i++) {
      CheckBox child = (CheckBox) complaintTypesWrapper.getChildAt(i);
      child.setChecked(false);
    }
  }

  public void setComplaintTypes(ArrayList<QkCqmComplaintData> complaintsData) {
    // Clearing first means each call replaces the list instead of adding to it.
    complaintTypesWrapper.removeAllViews();
    int leftOffset = DpHelper.dipsToIntPixels(3, getContext());
    int rightOffset = DpHelper.dipsToIntPixels(2, getContext());
    int bottomMargin = DpHelper.dipsToIntPixels(10, getContext());
    int padding = DpHelper.dipsToIntPixels(7, getContext());

    for (QkCqmComplaintData data : complaintsData) {
      CheckBox checkBox = new CheckBox(getContext());
      checkBox.setButtonDrawable(R.drawable.checkbox_selector);

      // From Lollipop on, the default background is removed and a 7dp left padding separates the
      // box image from its text.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        checkBox.setBackground(null);
        checkBox.setPadding(padding, 0, 0, 0);
      }
      checkBox.setText(data.complaintText);
      checkBox.setTag(R.id.TAG_CELL_TYPE, data.complaintType);
      FeoGraphicsHelper.addMiguelStyle3(checkBox);

      LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
      param.setMargins(leftOffset, 0, rightOffset, bottomMargin);
      complaintTypesWrapper.addView(checkBox, param);
    }
  }

  /**
   * Fills the message text above the divider.
   */
  public void setRatedText() {
    textView.setText(getContext().getResources().getString(R.string.workshop_report_message));
  }
}
