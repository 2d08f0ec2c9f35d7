/*
 * Holds one carousel flag: newInstance stores its starting scale, drawable id and image width in
 * the argument bundle, and onCreateView reads them back to build a CarouselItemLayout.
 */
package se.brisatra.quizkampen.act.login;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class CarouselFragment extends Fragment {
    private static final String SCALE = "scale";
    private static final String RES_ID = "resid";
    private static final String WIDTH = "width";

    /**
     * Arguments, unlike fields, are restored by the framework when the fragment is recreated, so
     * the page can be rebuilt after a configuration change.
     */
    public static Fragment newInstance(Context context, float scale, int resId, int width) {
        Bundle b = new Bundle();
        b.putFloat(SCALE, scale);
        b.putInt(RES_ID, resId);
        b.putInt(WIDTH, width);

        return Fragment.instantiate(context, CarouselFragment.class.getName(), b);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        // With no container, no view is needed.
        if (container == null) {
            return null;
        }

        // get the data from the creator.
        float scale = getArguments().getFloat(SCALE);
        int resId = getArguments().getInt(RES_ID);
        int width = getArguments().getInt(WIDTH);

        CarouselItemLayout carouselItemLayout = new CarouselItemLayout(getActivity(), resId, scale, width);

        carouselItemLayout.setScaleBoth(scale);

        return carouselItemLayout;
    }
}
