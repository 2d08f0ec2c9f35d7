/*
 * Renders a list of UserListData rows, which may be friends, blocked players, search results,
 * Facebook friends or fixed button rows, all in one shared row layout. Each row view gets a
 * ViewHolder, cached on the view, whose constructor does the per-type setup once: it hides the
 * texts and the edit frame, applies styles and static content, and builds the edit buttons. Each
 * bind then calls render, which stores the row position as a tag and fills in user data and
 * edit-button visibility. Click listeners read that position tag back to find the data item. Edit
 * buttons are built only if an EditUserModeClick was set before that view's first bind.
 */
package se.brisatra.quizkampen.adapters;

import android.content.Context;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import se.brisatra.quizkampen.act.base.QkActivity;
import se.brisatra.quizkampen.act.game.GameStatusHeaderView;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.models.User;
import se.brisatra.quizkampen.views.AvatarFactory;
import se.brisatra.quizkampen.views.GiftPremiumButton;
import se.brisatra.quizkampen.views.ImageShrinkTitleButton2;

public class UserListAdapter extends QkListAdapter<UserListData> {
	/**
	 * The same list handed to the superclass; every position used in this adapter, including those
	 * read back from view tags, indexes into it.
	 */
	private List<UserListData> data;
	private OnUserListClickListener onUserListClickListener;
	private EditUserModeClick editUserModeClickListener;
	/**
	 * 0 shows the invite or gift buttons on editable rows, and any other value shows the delete
	 * buttons (see renderEditMode).
	 */
	private int editMode;
	
	public UserListAdapter(Context context, List<UserListData> data, OnUserListClickListener onUserListClickListener) {
		super(context, 0, data);
		
		this.data = data;
		this.onUserListClickListener = onUserListClickListener;
	}

	@Override
	public int getQkCount() {
		return data.size();
	}

	@Override
	public long getQkItemId(int position) {
		UserListData userData = data.get(position);
		long id;
		
		// Button rows have no user, so they get fixed ids near the top of the range
		if (userData.type == UserListData.UserListType.SHARE_BUTTON) {
			id = Long.MAX_VALUE - 2;
		} else if (userData.type == UserListData.UserListType.BLOCK_BUTTON) {
			id = Long.MAX_VALUE - 3;
		} else {
			// Any type other than the two button rows must carry a non-null user, or this line
			// fails.
			id = userData.user.getId();
		}
		
		return id;
	}

	@Override
	public int getQkItemViewType(int position) {
		// The view type is the enum ordinal, so it falls between 0 and getQkViewTypeCount() - 1;
		// reordering the enum changes these values.
		return data.get(position).type.ordinal(); 
	}

	@Override
	public int getQkViewTypeCount() {
		return UserListData.UserListType.values().length;
	}

	@Override
	public View inflateQkListView(int position, LayoutInflater inflater, ViewGroup parent) {
		// Every type inflates the same layout; the differences between types come only from the
		// ViewHolder init methods.
		return inflater.inflate(R.layout.qk_list_user_item, parent, false);
	}
	
	@Override
	public void renderQkListView(int position, View view, ViewGroup parent) {
		UserListData userData = data.get(position);
		// The edit listener is passed only while an EditUserModeClick is set, and the holder is
		// built once per view, so a view first bound before setEditMode(listener) never gets edit
		// buttons.
		ViewHolder viewHolder = ViewHolder.from(view, userData.type, onClickListener, editUserModeClickListener != null ? onEditClickListener : null);
		viewHolder.render(userData, position, editMode);
	}
	
	public void setEditMode(int editMode) {
		this.editMode = editMode;

		// Rebinds every visible row so renderEditMode can swap between the invite/gift and delete
		// buttons.
		notifyDataSetChanged();
	}
	
	public void setEditMode(EditUserModeClick editUserModeClickListener) {
		// Only stores the listener and triggers no refresh, so call it before rows are first
		// rendered.
		this.editUserModeClickListener = editUserModeClickListener;
	}

	private OnClickListener onClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (onUserListClickListener != null) {
				// The position comes from the tag that render sets on the row root, so the row
				// must have been bound at least once.
				int position = (Integer) v.getTag(R.id.TAG_POSITION);
				
				onUserListClickListener.onUserListClick(data.get(position));
			}
		}
	};
	
	private OnClickListener onEditClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (editUserModeClickListener != null) {
				// The button sits inside the edit frame, whose parent row holds the position
				int position = (Integer) ((View)v.getParent().getParent()).getTag(R.id.TAG_POSITION);

				// Mode 1 is set on delete buttons and goes to onToggledButtonClick; mode 0 (the
				// gift button and the search add button) goes to onUnToggledButtonClick.
				if ((Integer)v.getTag(R.id.TAG_MODE) == 1) {
					editUserModeClickListener.onToggledButtonClick(v, data.get(position).user);
				} else {
					editUserModeClickListener.onUnToggledButtonClick(v, data.get(position).user);
				}
			}
		}
	};

	public interface OnUserListClickListener {
		public void onUserListClick(UserListData userListData);
	}
	
	public static class ViewHolder {
		public View root;
		public TextView centerText;
		public TextView bottomText;
		public ImageView avatarImage;
		public FrameLayout edit;
		
		/**
		 * Read only by initFbFriendOnPopup, to size the popup row.
		 */
		private ImageView backgroundImg;

		public ViewHolder(View root, UserListData.UserListType type, OnClickListener onClickListener, OnClickListener onEditClickListener) {
			this.root = root;
			
			backgroundImg = (ImageView) this.root.findViewById(R.id.bg_img);
			centerText = (TextView) root.findViewById(R.id.centerText);
			bottomText = (TextView) root.findViewById(R.id.bottomText);
			avatarImage = (ImageView) root.findViewById(R.id.avatarImage);
			edit = (FrameLayout) root.findViewById(R.id.edit);
			
			// Everything optional starts hidden, and the type-specific init that follows makes
			// visible only what that type uses.
			centerText.setVisibility(View.GONE);
			bottomText.setVisibility(View.GONE);
			
			if (edit != null) {
				edit.setVisibility(View.GONE);
			}
			
			switch (type) {
			case FRIEND:
				initFriend();
				initFriendEditMode(onEditClickListener);
				break;
			case BLOCKED:
				initBlocked();
				initBlockEditMode(onEditClickListener);
				break;
			case SEARCH:
				initSearch();
				initSearchEditMode(onEditClickListener);
				break;
			case FB_FRIEND:
				initFbFriend();
				break;
			case FB_FRIEND_ON_POPUP:
				initFbFriendOnPopup();
				break;
			case SHARE_BUTTON:
				initShareButton();
				break;
			case BLOCK_BUTTON:
				initBlockButton();
				break;
			}
			
			// Set for every type, button rows included, so all of them reach onUserListClick.
			this.root.setOnClickListener(onClickListener);
		}
		
		public static ViewHolder from(View view, UserListData.UserListType type, OnClickListener onClickListener, OnClickListener onEditClickListener) {
			// The holder, and therefore the type it was built for, is fixed on first use; this
			// relies on a view being reused only for rows of the same view type.
			Object holderObj = view.getTag(R.id.TAG_VIEWHOLDER);
			ViewHolder viewHolder = holderObj instanceof ViewHolder ? ((ViewHolder)holderObj) : null;
			
			if (viewHolder == null) {
				viewHolder = new ViewHolder(view, type, onClickListener, onEditClickListener);
				view.setTag(R.id.TAG_VIEWHOLDER, viewHolder);
			}
			
			return viewHolder;
		}
		
		public View render(UserListData userData, int position, int editMode) {
			// Refreshed on every bind because a recycled view can move to a different position.
			root.setTag(R.id.TAG_POSITION, position);
			
			switch (userData.type) {
			case FRIEND:
				renderFriend(userData);
				renderEditMode(userData, editMode);
				break;
			case BLOCKED:
				renderBlocked(userData);
				renderEditMode(userData, editMode);
				break;
			case SEARCH:
				renderSearch(userData);
				renderEditMode(userData, editMode);
				break;
			case FB_FRIEND:
				renderFbFriend(userData);
				break;
			case FB_FRIEND_ON_POPUP:
				renderFbFriendOnPopup(userData);
				break;
			// The share and block button rows have static content set up in their init methods, so
			// nothing changes per bind.
			default:
				break;
			}
			
			return root;
		}
		
		public void renderFriend(UserListData userData) {
			AvatarFactory.setAvatarForUser(root.getContext(), avatarImage, userData.user, false, null);

			centerText.setText(userData.user.getName());
		}
		
		public void renderBlocked(UserListData userData) {
			AvatarFactory.setAvatarForUser(root.getContext(), avatarImage, userData.user, false, null);

			centerText.setText(userData.user.getName());
		}

		public void renderSearch(UserListData userData) {
			AvatarFactory.setAvatarForUser(root.getContext(), avatarImage, userData.user, false, null);

			centerText.setText(userData.user.getName());
		}

		public void renderFbFriend(UserListData userData) {
			AvatarFactory.setAvatarForUser(root.getContext(), avatarImage, userData.user, false, null);

			centerText.setText(userData.user.getName());
			// The bottom line shows the real name under the user name; only the Facebook types
			// make it visible.
			bottomText.setText(userData.user.getRealName());
		}
		
		private void renderFbFriendOnPopup(UserListData userData) {
			renderFbFriend(userData);
		}

		public void initFriend() {
			FeoGraphicsHelper.addGameCellStyle1(centerText);
			centerText.setVisibility(View.VISIBLE);
		}
		
		public void initBlocked() {
			FeoGraphicsHelper.addGameCellStyle1(centerText);
			centerText.setVisibility(View.VISIBLE);
		}
		
		public void initSearch() {
			FeoGraphicsHelper.addGameCellStyle1(centerText);
			centerText.setVisibility(View.VISIBLE);
		}
		
		public void initFbFriend() {
			centerText.setVisibility(View.VISIBLE);
			bottomText.setVisibility(View.VISIBLE);
			
			FeoGraphicsHelper.addGameCellStyle1(centerText);
			FeoGraphicsHelper.addGameCellStyle2(bottomText);
		}
		
		public void initFbFriendOnPopup() {
			centerText.setVisibility(View.VISIBLE);
			bottomText.setVisibility(View.VISIBLE);
			
			final Context context = root.getContext();
			final ViewGroup.LayoutParams layoutParams = backgroundImg.getLayoutParams();
			
			// Sizing happens only when the background's layout width starts at 0; the listener
			// then replaces it with the row width.
			if (layoutParams.width == 0) {
				// Size the background and row to the row width once it is laid out
				root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
	
					@Override
					public void onGlobalLayout() {
						ViewTreeObserver rootObserver = root.getViewTreeObserver();
						// The listener is removed so the sizing runs only once. Below Jelly Bean
						// the older method name is the one available.
						if (rootObserver.isAlive()) {
							if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
								rootObserver.removeGlobalOnLayoutListener(this);
							} else {
								rootObserver.removeOnGlobalLayoutListener(this);
							}
						}
						
						ViewGroup.LayoutParams layoutParams = backgroundImg.getLayoutParams();
						
						layoutParams.width = root.getWidth();
						// The height follows the drawable's aspect ratio, scaled up by a quarter.
						// Example: a row 600 px wide with an aspect ratio of 2.0 gives 600 / 2.0 ×
						// 1.25 = 375 px, truncated by the int cast.
						layoutParams.height = (int) (((float)layoutParams.width / FeoGraphicsHelper.getAspectRatio(context, R.drawable.popup_challenge_fb_up)) * 1.25);
		
						backgroundImg.setLayoutParams(layoutParams);
						
						layoutParams = root.getLayoutParams();
		
						// The row takes the background's size, so the row is as tall as the scaled
						// image.
						layoutParams.width = backgroundImg.getLayoutParams().width;
						layoutParams.height = backgroundImg.getLayoutParams().height;
		
						root.setLayoutParams(layoutParams);
					}
				});
			}
			
			FeoGraphicsHelper.addFacebookOnLoginPopupUsernameStyle(centerText);
			FeoGraphicsHelper.addFacebookOnLoginPopupRealNameStyle(bottomText);
		}
		
		private void setIconSize() {
			// The cast assumes the avatar sits directly in a FrameLayout. The avatar is made
			// square, with the size taken from the theme's icon_size attribute.
			FrameLayout.LayoutParams layoutParams = (LayoutParams) avatarImage.getLayoutParams();
			
			int size = FeoGraphicsHelper.getStyledAttributePixelSize(root.getContext(), R.attr.icon_size);
			
			layoutParams.width = layoutParams.height = size;
			
			avatarImage.setLayoutParams(layoutParams);
		}

		public void initShareButton() {
			centerText.setVisibility(View.VISIBLE);
			bottomText.setVisibility(View.VISIBLE);
			
			FeoGraphicsHelper.addGameCellStyle1(centerText);
			FeoGraphicsHelper.addGameCellStyle2(bottomText);
			
			setIconSize();
			
			avatarImage.setImageResource(R.drawable.users_invite_friends);
			centerText.setText(R.string.share_invite_friends);
			bottomText.setText(R.string.share_invite_friends_sub);
		}
		
		public void initBlockButton() {
			centerText.setVisibility(View.VISIBLE);

			FeoGraphicsHelper.addGameCellStyle1(centerText);

			setIconSize();

			avatarImage.setImageResource(R.drawable.block_player_avatar);
			centerText.setText(R.string.search_block_player);
		}
		
		public void initGiftPremiumButton(OnClickListener onEditClickListener) {
			GiftPremiumButton giftPremiumButton = GameStatusHeaderView.getGiftPremiumView(root.getContext(), null);
			giftPremiumButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
			// Mode 0 puts the gift button in the invite slot that renderEditMode looks for. It
			// fills the edit frame.
			giftPremiumButton.setTag(R.id.TAG_MODE, 0);
			giftPremiumButton.setOnClickListener(onEditClickListener);

			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			params.gravity = Gravity.CENTER;

			edit.addView(giftPremiumButton, params);
		}
		
		public void initFriendEditMode(View.OnClickListener onEditClickListener) {
			if (onEditClickListener != null) {
				initGiftPremiumButton(onEditClickListener);
				// Friend rows get two buttons in the same frame, a gift button (mode 0) and a
				// delete button (mode 1), and renderEditMode shows one of them at a time.
				initEditModeButton(R.string.general_delete, R.string.delete_friend_desc, R.drawable.users_delete_selector, R.drawable.game_red_button_small_up, 1, onEditClickListener).addRedStyle();
			}
		}

		public void initBlockEditMode(View.OnClickListener onEditClickListener) {
			if (onEditClickListener != null) {
				initEditModeButton(R.string.general_delete, R.string.unblock_player_desc, R.drawable.users_delete_selector, R.drawable.game_red_button_small_up, 1, onEditClickListener).addRedStyle();
			}
		}

		public void initSearchEditMode(View.OnClickListener onEditClickListener) {
			if (onEditClickListener != null) {
				// Search rows get only a mode 0 add button, so they show nothing in delete mode.
				initEditModeButton(R.string.wp_game_plus_friend, R.string.add_friend_desc, R.drawable.add_friend_button_selector, R.drawable.game_grey_button_small_up, 0, onEditClickListener).addBlueStyle();
			}
		}
		
		public ImageShrinkTitleButton2 initEditModeButton(int titleRes, int contentDescription, int drawable, int background, int tag, View.OnClickListener onEditClickListener) {
			// The row's context must be a QkActivity. The button is 20% of the screen width, for
			// example 216 px on a 1080 px screen.
			int screenWidth = ((QkActivity)root.getContext()).screenWidth;
			String editModeTitle = root.getContext().getString(titleRes);
			String editModeContentDesc = root.getContext().getResources().getString(contentDescription);
			ImageShrinkTitleButton2 editModeBtn = new ImageShrinkTitleButton2(root.getContext(), editModeTitle, null, (int) (screenWidth * 0.2f), drawable, background, false);
			
			editModeBtn.setContentDescription(editModeContentDesc);
			editModeBtn.setOnClickListener(onEditClickListener);

			editModeBtn.setTag(R.id.TAG_MODE, tag);
			
			// The edit frame becomes visible only here, once a button is added to it; rows without
			// edit buttons keep it hidden.
			edit.setVisibility(View.VISIBLE);
			
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) (screenWidth * 0.2f), LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.CENTER;
			
			edit.addView(editModeBtn, params);
			
			return editModeBtn;
		}

		public void renderEditMode(UserListData userData, int editMode) {
			View deleteView = null;
			View inviteView = null;

			// Children are told apart by their mode tag: 0 = invite/gift, 1 = delete
			for (int i = 0; i < edit.getChildCount(); i++) {
				View view = edit.getChildAt(i);
				if ((Integer)view.getTag(R.id.TAG_MODE) == 0) {
					inviteView = view;
				} else if ((Integer)view.getTag(R.id.TAG_MODE) == 1) {
					deleteView = view;
				}
			}

			int deleteVisibility = View.GONE;
			int inviteVisibility = View.VISIBLE;

			// Any nonzero editMode counts as delete mode.
			if (editMode == 0) {
				inviteVisibility = View.VISIBLE;
				deleteVisibility = View.GONE;
			} else {
				inviteVisibility = View.GONE;
				deleteVisibility = View.VISIBLE;
			}

			if (deleteView != null) {
				deleteView.setVisibility(deleteVisibility);
			}
			if (inviteView != null) {
				if (inviteView instanceof GiftPremiumButton) {
					User user =  userData.user;
					((GiftPremiumButton) inviteView).setUser(user);
					if (editMode == 0) {
						// In invite mode the gift button shows only for human users whose
						// showGift() is true. In delete mode it stays hidden.
						inviteVisibility = !user.isNotHuman() && user.showGift() ? View.VISIBLE : View.GONE;
					}
				}
				inviteView.setVisibility(inviteVisibility);
			}
		}
	}
}
