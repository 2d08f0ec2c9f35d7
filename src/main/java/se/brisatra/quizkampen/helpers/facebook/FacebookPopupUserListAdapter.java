/*
 * Adapter for the popup's friend list that inflates every row from the single layout passed in.
 * The dialog passes the item layout chosen for the current font size, and the base adapter handles
 * data and clicks.
 */
package se.brisatra.quizkampen.helpers.facebook;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import se.brisatra.quizkampen.adapters.UserListAdapter;
import se.brisatra.quizkampen.adapters.UserListData;

/**
 * User list adapter for the Facebook popup dialog, inflating items from the given layout.
 */
public class FacebookPopupUserListAdapter extends UserListAdapter {
    /**
     * Set once in the constructor and used for every row, whatever its view type.
     */
    @LayoutRes
    private final int mItemLayout;

    public FacebookPopupUserListAdapter(@NonNull final Context context,
                                        @NonNull final List<UserListData> userDataList,
                                        UserListAdapter.OnUserListClickListener listener,
                                        @LayoutRes final int layout) {
        super(context, userDataList, listener);
        mItemLayout = layout;
    }

    @Override
    public View inflateQkListView(final int viewType,
                                  final LayoutInflater inflater,
                                  final ViewGroup parent) {
        // viewType is ignored. attachToRoot is false because the list view attaches rows itself.
        return inflater.inflate(mItemLayout, parent, false);
    }
}
