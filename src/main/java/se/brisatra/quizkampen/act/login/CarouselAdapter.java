/*
 * Feeds a ViewPager with one flag page per language plus a transparent page at each end, and also
 * listens to the pager's scrolling. Each page is a third of the pager wide, so three show at once
 * and the middle one counts as selected. While scrolling, the centred flag shrinks toward
 * smallScale and its right neighbour grows by the same amount. When a page settles, the centred
 * language goes to the listener.
 */
package se.brisatra.quizkampen.act.login;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import java.util.ArrayList;

import se.brisatra.quizkampen.helpers.QkLanguage;

public class CarouselAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener {
    private Context context;
    private CarouselItemLayout cur = null;
    private float bigScale = 1.00f;
    private CarouselListner listner;
    private ArrayList<QkLanguage> langs;
    private CarouselItemLayout next = null;
    private int pagerId;
    private int carouselWidth;

    private float smallScale;

    private FragmentManager fm;

    public CarouselAdapter(Context context, FragmentManager fm, int pagerId, ArrayList<QkLanguage> langs, float smallScale, int carouselWidth, CarouselListner listner) {
        super(fm);
        this.fm = fm;
        this.context = context;
        this.langs = langs;
        this.pagerId = pagerId;
        this.smallScale = smallScale;
        this.carouselWidth = carouselWidth;
        this.listner = listner;
    }

    /**
     * Pager position p holds langs entry p - 1, since position 0 is the leading empty page.
     */
    private int getArrayPosition(int position) {
        return position - 1;
    }

    private Fragment getEmptyItem(int position) {
        return CarouselEmptyFragment.newInstance(context);
    }

    private String getFragmentTag(int position) {
        return "android:switcher:" + pagerId + ":" + position;
    }

    /**
     * Uses the tag FragmentPagerAdapter gives its fragments, so the page at this position must
     * already be added and have a view.
     */
    private CarouselItemLayout getRootView(int position) {
        return ((CarouselItemLayout) fm.findFragmentByTag(getFragmentTag(position)).getView()
                .findViewById(CarouselItemLayout.itemId));
    }

    /**
     * The pager reports the leftmost visible page, and adding 1 gives the centred one; for
     * example, left page 0 means centre page 1, which is langs index 0.
     */
    private int getSelectedPosition(int position) {
        return position + 1;
    }

    private Fragment getSolidItem(int position) {
        // Only pager position 2 (langs index 1) starts at bigScale; every other flag starts at
        // smallScale until scrolling rescales it.
        int resImageIdScale = 2;
        float scale = position == resImageIdScale ? bigScale : smallScale;

        int arrayPosition = getArrayPosition(position);
        QkLanguage lang = langs.get(arrayPosition);

        String strImage = "flag_" + lang.getCountryCode();
        String type = "drawable";

        Resources res = context.getResources();

        int resId = res.getIdentifier(strImage, type, context.getPackageName());

        // A third of the carousel width; for example, 900 px gives 297 px after truncation.
        int imageWidth = (int) (carouselWidth * getPageWidth(arrayPosition));

        return CarouselFragment.newInstance(context, scale, resId, imageWidth);
    }

    private boolean isEdgePosition(int position) {
        return position == 0 || position == getCount() - 1;
    }

    @Override
    public int getCount() {
        return langs.size() + 2;
    }

    @Override
    public Fragment getItem(int position) {
        return isEdgePosition(position) ? getEmptyItem(position) : getSolidItem(position);
    }

    public int getItemCount() {
        return langs.size();
    }

    @Override
    public float getPageWidth(int position) {
        return 0.33f;
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (positionOffset >= 0f && positionOffset <= 1f) {
            // With smallScale 0.6 and offset 0.5, the difference 0.4 brings the centred page to
            // 1.0 - 0.2 = 0.8 and the next page to 0.6 + 0.2 = 0.8; at offset 1 they have swapped
            // sizes.
            float scalePropertyRelativeToPosition = bigScale - smallScale;
            position = getSelectedPosition(position);
            int nextPosition = position + 1;
            // Padding pages hold no CarouselItemLayout, so they are skipped here and in
            // onPageSelected.
            if (!isEdgePosition(position)) {
                cur = getRootView(position);
                cur.setScaleBoth(bigScale - scalePropertyRelativeToPosition * positionOffset);
            }

            if (!isEdgePosition(nextPosition)) {
                next = getRootView(nextPosition);
                next.setScaleBoth(smallScale + scalePropertyRelativeToPosition * positionOffset);
            }
        }
    }

    @Override
    public void onPageSelected(int position) {
        position = getSelectedPosition(position);
        if (!isEdgePosition(position)) {
            int arrayPosition = getArrayPosition(position);
            QkLanguage lang = langs.get(arrayPosition);
            listner.onItemSelcted(lang);
        }
    }
}
