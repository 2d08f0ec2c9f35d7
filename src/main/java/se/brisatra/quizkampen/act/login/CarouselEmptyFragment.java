/*
 * Supplies the blank padding pages at both ends of the flag carousel, built from an empty argument
 * bundle.
 */
package se.brisatra.quizkampen.act.login;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class CarouselEmptyFragment extends Fragment {

    public static Fragment newInstance(Context context) {

        final Bundle bundle = new Bundle();

        return Fragment.instantiate(context,
                CarouselEmptyFragment.class.getName(), bundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Without a container the view would never be attached, so none is built.
        if (container == null) return null;

        // A transparent LinearLayout fills the page slot while showing nothing.
        LinearLayout v = new LinearLayout(getActivity());

        v.setBackgroundColor(Color.TRANSPARENT);

        return v;
    }
}
