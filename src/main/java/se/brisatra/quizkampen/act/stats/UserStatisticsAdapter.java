/*
 * Backs a list of head-to-head records. refreshTopList copies the given items into listItems and
 * notifies the view, and getView then binds one row per item: the opponent's avatar and name, and
 * the win, draw and loss strings. Rows are recycled through a view holder kept as each row's tag.
 */
package se.brisatra.quizkampen.act.stats;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.views.AvatarFactory;
import se.brisatra.quizkampen.views.CustomFontTextView;

public class UserStatisticsAdapter extends BaseAdapter {
	
	private Activity activity;
	private LayoutInflater inflater = null;
	
	private ArrayList<UserStatisticsListItem> listItems;
	/**
	 * Holds the holder for the row being bound in the current getView call; each call overwrites
	 * it, so it carries nothing from one row to the next.
	 */
	private UserStatisticsViewHolder viewHolder;
	
	public UserStatisticsAdapter(Activity activity) {
		this.activity = activity;
		inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		listItems = new ArrayList<>();
	}
	
	@Override
	public int getCount() {
		return listItems.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the UserStatisticsListItem at that position.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		
		// A fresh row is inflated and its child views are looked up once; a recycled row gets its
		// holder back from its tag.
		if (convertView == null) {
			vi = inflater.inflate(R.layout.user_statistics_list_row, null);
			
			CustomFontTextView nameTextView = (CustomFontTextView) vi.findViewById(R.id.opponent_text);
			CustomFontTextView winsTextView = (CustomFontTextView) vi.findViewById(R.id.wins);
			CustomFontTextView drawsTextView = (CustomFontTextView) vi.findViewById(R.id.draws);
			CustomFontTextView lossesTextView = (CustomFontTextView) vi.findViewById(R.id.losses);
			
			ImageView avatarImage = (ImageView) vi.findViewById(R.id.avatarImage);
			
			viewHolder = new UserStatisticsViewHolder();
			
			viewHolder.nameTextView = nameTextView;
			viewHolder.avatar = avatarImage;
			viewHolder.winsTextView = winsTextView;
			viewHolder.drawsTextView = drawsTextView;
			viewHolder.lossesTextView = lossesTextView;
		} else {
			viewHolder = (UserStatisticsViewHolder) convertView.getTag();
		}
		
		UserStatisticsListItem item = listItems.get(position);
		
		AvatarFactory.setAvatarForUser(activity, viewHolder.avatar, item.getOpponent(), false, null);
		viewHolder.nameTextView.setText(item.getOpponent().getName());
		viewHolder.winsTextView.setText(item.getWins());
		viewHolder.drawsTextView.setText(item.getDraws());
		viewHolder.lossesTextView.setText(item.getLosses());
		
		// The tag is set after every bind, so a newly inflated row carries its holder when the
		// list hands it back as convertView.
		vi.setTag(viewHolder);
		
		return vi;
	}
	
	public void refreshTopList(List<UserStatisticsListItem> list) {
		// Clears and refills the same list instead of replacing it; a null argument makes addAll
		// throw NullPointerException after the old items are already cleared.
		if (this.listItems == null) {
			this.listItems = new ArrayList<UserStatisticsListItem>();
		} else {
			this.listItems.clear();
		}
		this.listItems.addAll(list);
		
		notifyDataSetChanged();
	}
	
}
