/*
 * Lets the user pick a game language from a horizontal carousel of flags and confirm it with a
 * play button. onCreate logs which languages are offered, loads the locale and builds the layout
 * in initGui. In initGui, createCarousel orders the languages with sortLanguages so the stored
 * selection sits at index 1, which is the pager's start item. The adapter reports each selected
 * item through onItemSelcted, which records currentLang, updates the name label and hides the
 * arrows at either end. Pressing the button stores currentLang as the selected language, logs it
 * when registering, and finishes with RESULT_OK.
 */
package se.brisatra.quizkampen.act.login;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import se.brisatra.quizkampen.act.base.QkBackgroundActivity;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.helpers.FeoScreenSizeHelper;
import se.brisatra.quizkampen.helpers.QkLanguage;
import se.brisatra.quizkampen.helpers.QkLanguageHelper;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.helpers.facebook.AbstractFacebookLoggerDelegate;
import se.brisatra.quizkampen.helpers.facebook.FacebookLoggerDelegateProvider;
import se.brisatra.quizkampen.models.FeoSize;
import se.brisatra.quizkampen.views.AutoFitButton;

public class SelectLanguageCarouselActivity extends FragmentActivity implements CarouselListner, View.OnClickListener {

    /**
     * Boolean extra; when true, onCreate and languageSelected use the logger's flag-screen methods
     * instead of the generic event. When the extra is absent it reads as false.
     */
    public static final String KEY_IS_REGISTERING = SelectLanguageCarouselActivity.class.getCanonicalName() + ".KEY_IS_REGISTERING";
    /**
     * Extra holding the play button's label; onCreate reads it through getIntent().getExtras(), so
     * the launching intent must carry an extras bundle.
     */
    public static final String KEY_BUTTON_TEXT = "KEY_BUTTON_TEXT";

    private AbstractFacebookLoggerDelegate mLogger;

    private CarouselAdapter adapter;
    private RelativeLayout mainLayout;
    private ViewPager carousel;
    /**
     * Null until the adapter first calls onItemSelcted; onClick stores whatever value it holds at
     * that moment.
     */
    private QkLanguage currentLang;

    private ImageView arrowLeft;
    private ImageView arrowRight;
    private TextView countryTextView;
    private AutoFitButton playButton;

    /**
     * The id passed in becomes the pager's view id, which initGui also uses to put the country
     * label above the carousel and the button below it. Start item 1 matches the slot where
     * sortLanguages put the stored language.
     */
    private ViewPager createCarousel(int id, FeoSize screenSize) {
        final ViewPager pager = new ViewPager(this);
        QkLanguage[] languages = QkLanguageHelper.getLanguageBundle(this).getLanguages();
        ArrayList<QkLanguage> sorted = sortLanguages(languages);

        this.adapter = new CarouselAdapter(this, getSupportFragmentManager(), id, sorted, 0.4f, screenSize.getWidth(), this);

        pager.setAdapter(adapter);
        pager.setOnPageChangeListener(adapter);
        pager.setCurrentItem(1);
        // Keeps up to five pages on each side of the current one alive, so nearby flags are not
        // rebuilt while swiping.
        pager.setOffscreenPageLimit(5);
        pager.setId(id);

        return pager;
    }

    private TextView createRegionTextView() {
        return FeoGraphicsHelper.getRegularTextView(this, getString(R.string.general_region), 25.0f);
    }

    /**
     * Returns without effect if called before initGui has created the arrows. With five items,
     * index 0 hides only the left arrow, index 4 hides only the right, and indices 1 to 3 show
     * both.
     */
    private void handleArrowVisibility() {
        if (arrowLeft == null || arrowRight == null) {
            return;
        }

        final int currentItem = carousel.getCurrentItem();
        final int lastIndex = adapter.getItemCount() - 1;
        if (currentItem == 0) {
            arrowLeft.setVisibility(View.GONE);
        } else {
            arrowLeft.setVisibility(View.VISIBLE);
        }

        if (currentItem == lastIndex) {
            arrowRight.setVisibility(View.GONE);
        } else {
            arrowRight.setVisibility(View.VISIBLE);
        }
    }

    private void initGui(String buttonText) {
        mainLayout = new RelativeLayout(this);
        setContentView(mainLayout);

        // countryTextView receives this id, not the region view, so the ABOVE rule places the
        // region label above the country label.
        final int regionTextViewId = 567;

        TextView regionTextView = createRegionTextView();
        RelativeLayout.LayoutParams regionparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        FeoGraphicsHelper.addMiguelStyle1(regionTextView);
        regionparams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        regionparams.addRule(RelativeLayout.ABOVE, regionTextViewId);

        countryTextView = FeoGraphicsHelper.getRegularTextView(this, "test", 40.0f);
        FeoGraphicsHelper.addMiguelStyle1(countryTextView);
        RelativeLayout.LayoutParams countryNameParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                                                                                        RelativeLayout.LayoutParams.WRAP_CONTENT);
        countryNameParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

        int buttonId = 456;
        countryNameParams.addRule(RelativeLayout.ABOVE, buttonId);
        countryTextView.setId(regionTextViewId);

        playButton = new AutoFitButton(this);
        playButton.setOnClickListener(this);
        playButton.setText(buttonText);
        RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                                                                                    RelativeLayout.LayoutParams.WRAP_CONTENT);
        buttonParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        buttonParams.addRule(RelativeLayout.BELOW, buttonId);

        FeoSize screenSize = FeoScreenSizeHelper.getSize(this);
        carousel = createCarousel(buttonId, screenSize);

        // The pager is 30% of the screen height and centred, so on a 1000 px tall screen it is 300
        // px high; the label and button rules are placed relative to it.
        RelativeLayout.LayoutParams pagerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                                                                                  (int) (screenSize.getHeight() * 0.30f));
        pagerParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        // Arrows sit 3% of the screen width in from the edges, and the vertical padding of 5% of
        // the height enlarges their tap area without moving the image.
        int arrowMargin = (int) (screenSize.getWidth() * 0.03f);

        arrowLeft = new ImageView(this);
        int padding = (int) (screenSize.getHeight() * 0.05f);
        arrowLeft.setImageResource(R.drawable.avatar_button_left_up);
        RelativeLayout.LayoutParams arrowLeftParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                                                                                      RelativeLayout.LayoutParams.WRAP_CONTENT);
        arrowLeftParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        arrowLeftParams.addRule(RelativeLayout.CENTER_VERTICAL);
        arrowLeftParams.setMargins(arrowMargin, 0, 0, 0);

        arrowLeft.setPadding(0, padding, 0, padding);
        arrowLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                int newItem = carousel.getCurrentItem() - 1;
                // Clamps at the first item so repeated taps never ask the pager for index -1.
                newItem = Math.max(0, newItem);
                carousel.setCurrentItem(newItem, true);
            }
        });

        arrowRight = new ImageView(this);
        arrowRight.setPadding(0, padding, 0, padding);
        arrowRight.setImageResource(R.drawable.avatar_button_right_up);
        RelativeLayout.LayoutParams arrowRightParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                                                                                       RelativeLayout.LayoutParams.WRAP_CONTENT);
        arrowRightParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        arrowRightParams.addRule(RelativeLayout.CENTER_VERTICAL);
        arrowRightParams.setMargins(0, 0, arrowMargin, 0);

        arrowRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int newItem = carousel.getCurrentItem() + 1;
                int maxItem = adapter.getItemCount() - 1;
                // Clamps at the last adapter index, so tapping on the last item leaves the pager
                // where it is.
                newItem = Math.min(maxItem, newItem);
                carousel.setCurrentItem(newItem, true);
            }
        });

        // Children are drawn in the order added, so the arrows, added after the pager, appear on
        // top of it.
        mainLayout.addView(carousel, pagerParams);
        mainLayout.addView(arrowLeft, arrowLeftParams);
        mainLayout.addView(arrowRight, arrowRightParams);
        mainLayout.addView(playButton, buttonParams);
        mainLayout.addView(countryTextView, countryNameParams);
        mainLayout.addView(regionTextView, regionparams);
    }

    private boolean shouldLogLostUserEvent() {
        return getIntent().getBooleanExtra(KEY_IS_REGISTERING, false);
    }

    /**
     * Copies the array in order, then swaps the stored language with the element at index 1. For
     * [A, B, C, D] with C stored, C is found at index 2 and the result is [A, C, B, D]. If the
     * stored language is already at index 1, the order is unchanged. At least two languages are
     * needed, or out.get(1) throws IndexOutOfBoundsException.
     */
    private ArrayList<QkLanguage> sortLanguages(QkLanguage[] languages) {
        ArrayList<QkLanguage> out = new ArrayList<QkLanguage>();

        QkLanguage selectedLang = QkSettingsHelper.getSelectedLanguage(this);
        int index = 0;
        int positionOfTop = 0;
        for (QkLanguage lang : languages) {
            // Matches by reference, so the stored value must be the same instance that the
            // language bundle returns.
            if (lang == selectedLang) {
                positionOfTop = index;
            }

            out.add(lang);
            index++;
        }

        // Swap the selected language into position 1, the carousel's initial item
        QkLanguage second = out.get(1);
        out.set(1, selectedLang);
        out.set(positionOfTop, second);

        return out;
    }

    /**
     * Logs the flag choice only in the registering flow, then returns RESULT_OK to the caller and
     * closes.
     */
    public void languageSelected() {

        if (shouldLogLostUserEvent()) {
            mLogger.logFlagSelected(currentLang.getCountryCode());
        }

        setResult(RESULT_OK);
        finish();
    }

    protected void loadLocale() {
        QkLanguageHelper.loadLocale(this);
    }

    @Override
    public void onBackPressed() {
        // super closes this activity. MainActivity is then started with CLEAR_TOP, so activities
        // above an existing instance in its task are removed instead of a new copy being stacked.
        super.onBackPressed();

        Intent mainIntent = new Intent(this, MainActivity.class);
        int flags = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK;
        mainIntent.addFlags(flags);
        startActivity(mainIntent);
    }

    @Override
    public void onClick(View v) {
        // Only the play button uses this activity as its click listener; the arrows have their own
        // listeners.
        QkSettingsHelper.setSelectedLanguage(this, currentLang);
        languageSelected();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLogger = FacebookLoggerDelegateProvider.newLogger(this);

        Bundle params = new Bundle();
        QkLanguage[] languages = QkLanguageHelper.getLanguageBundle(this).getLanguages();
        // Uses the same ordering as the carousel, so each logged entry, formed as
        // countryCode_langCode, appears in carousel order.
        ArrayList<QkLanguage> sortedLanguages = sortLanguages(languages);
        ArrayList<String> languageDescriptions = new ArrayList<String>(sortedLanguages.size());
        for (QkLanguage lang : sortedLanguages) {
            languageDescriptions.add(lang.getCountryCode() + "_" + lang.getLangCode());
        }

        if (shouldLogLostUserEvent()) {
            mLogger.logFlagScreenShown(languageDescriptions);
        } else {
            params.putStringArrayList("countries", languageDescriptions);
            mLogger.logEvent("EVENT_FLAG_PICKER_SHOWN", params);
        }

        // Called before initGui, which reads the region label with getString.
        loadLocale();
        QkBackgroundActivity.setBackgroundWithPattern(this);
        initGui(getIntent().getExtras().getString(KEY_BUTTON_TEXT));
    }

    @Override
    public void onItemSelcted(QkLanguage country) {
        currentLang = country;
        countryTextView.setText(country.getLanguage());
        handleArrowVisibility();
    }
}
