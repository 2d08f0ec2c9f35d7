/*
 * Fills a list of simple rows from BasicListData, and each row runs its item's Action when tapped.
 * A row shows an icon, a main text, an optional second line and a small notification marker. One
 * layout is inflated for every row, then a ViewHolder cached on the row view binds the data. The
 * holder sets up the layout once per view from the item's Type.
 */
package se.brisatra.quizkampen.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;

public class BasicListAdapter extends QkListAdapter<BasicListData> {
	private ArrayList<BasicListData>	data;
	
	public BasicListAdapter(Context context, ArrayList<BasicListData> data) {
		super(context, 0, data);
		this.data = data;
	}
	
	@Override
	public int getQkCount() {
		return data.size();
	}
	
	@Override
	public long getQkItemId(final int position) {
		// The item's image resource id serves as the row id.
		return data.get(position).image;
	}
	
	@Override
	public int getQkItemViewType(int position) {
		// There is one view type per Type constant, so rows with and without a second line report
		// different view types.
		return data.get(position).type.ordinal();
	}
	
	@Override
	public int getQkViewTypeCount() {
		return BasicListData.Type.values().length;
	}
	
	@Override
	public View inflateQkListView(int position, LayoutInflater inflater, ViewGroup parent) {
		final View view = inflater.inflate(R.layout.qk_basic_list_item, parent, false);
		return view;
	}
	
	@Override
	public void renderQkListView(int position, View view, ViewGroup parent) {
		BasicListData data = this.data.get(position);
		ViewHolder viewHolder = ViewHolder.from(view, data.type);
		viewHolder.render(data);
	}
	
	public static class ViewHolder implements View.OnClickListener {
		public View						root;
		public ImageView				icon;
		public TextView					centerText;
		public TextView					bottomText;
		public BasicListData.Action		action;
		public FrameLayout				notificationView;
		
		/**
		 * Runs once per row view. It finds the child views, styles them and uses the type to
		 * decide whether the second line is shown. render changes only the content.
		 */
		public ViewHolder(View root, BasicListData.Type type) {
			this.root = root;
			icon = (ImageView) root.findViewById(com.facebook.R.id.icon);
			centerText = (TextView) root.findViewById(R.id.centerText);
			bottomText = (TextView) root.findViewById(R.id.bottomText);
			notificationView = (FrameLayout) root.findViewById(R.id.notification);
			
			FeoGraphicsHelper.addGameCellStyle1(centerText);
			
			if (type == BasicListData.Type.DOUBLE) {
				FeoGraphicsHelper.addGameCellStyle2(bottomText);
				bottomText.setVisibility(View.VISIBLE);
			} else
				bottomText.setVisibility(View.GONE);
			
			root.setOnClickListener(this);
		}
		
		public static ViewHolder from(View view, BasicListData.Type type) {
			// The holder is stored on the view under TAG_VIEWHOLDER, so the view lookups and
			// styling happen only the first time a view is bound.
			Object result = view.getTag(R.id.TAG_VIEWHOLDER);
			ViewHolder viewHolder;
			if (result instanceof ViewHolder)
				viewHolder = (ViewHolder) result;
			else {
				viewHolder = new ViewHolder(view, type);
				view.setTag(R.id.TAG_VIEWHOLDER, viewHolder);
			}
			return viewHolder;
		}
		
		@Override
		public void onClick(View v) {
			// action is replaced on every render, so a click runs the Action of whichever item the
			// row last showed.
			action.go();
		}
		
		public View render(BasicListData basicListData) {
			// A Drawable takes priority over the int resource id.
			if (basicListData.drawableImage != null)
				icon.setImageDrawable(basicListData.drawableImage);
			else
				icon.setImageResource(basicListData.image);
			centerText.setText(basicListData.text);
			if (basicListData.type == BasicListData.Type.DOUBLE)
				bottomText.setText(basicListData.subText);
			action = basicListData.action;
			
			// The marker is shown if any of three checks passes. The first is the random-avatar
			// row while a new-game-mode notice is pending. The second is the create-questions row
			// while either of its two notices is pending. The third is any row carrying an item
			// while the monthly quiz stats are still unseen. Otherwise the marker is hidden, which
			// also clears it on a reused row.
			boolean showNotification = false;
			
			if (basicListData.image == R.drawable.users_random_avatar && QkSettingsHelper.shouldShowNewGameModeNotfication(root.getContext()))
				showNotification = true;
			
			if (basicListData.image == R.drawable.settings_create_questions_icon) {
				if (QkSettingsHelper.shouldShowNewCqmNotification(root.getContext()) || QkSettingsHelper.shouldShowNewWiqNotification(root.getContext()))
					showNotification = true;
			}
			
			if (basicListData.item != null && !QkSettingsHelper.hasSeenMonthlyQuizStats(root.getContext()))
				showNotification = true;
			
			if (showNotification)
				notificationView.setVisibility(View.VISIBLE);
			else
				notificationView.setVisibility(View.GONE);
			
			return root;
		}
	}
}
