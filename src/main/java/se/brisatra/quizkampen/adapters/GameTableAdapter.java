/*
 * Feeds the game list, turning each GameTableCell into a row. A row can be a game on your turn, a
 * game on the opponent's turn, a finished game, a game waiting for acceptance, a recommended
 * opponent, or a play button. A ViewHolder stored on each row view shows and styles the child
 * views for its cell type once, when it is created. On every bind, render fills in the content. It
 * does this itself for cells without a game, and otherwise hands the holder to the cell's game
 * through renderGameTableCell. Row taps go through one shared listener, which reads the position
 * tag set by render and reports the cell to the OnGameTableClickListener.
 */
package se.brisatra.quizkampen.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nineoldandroids.view.ViewHelper;

import java.util.ArrayList;
import java.util.Locale;

import se.brisatra.quizkampen.act.gametable.GameTableCell;
import se.brisatra.quizkampen.act.gametable.GameTableCellType;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.helpers.QkLanguageHelper;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.modelinterfaces.Game;
import se.brisatra.quizkampen.models.User;
import se.brisatra.quizkampen.models.monthlyquiz.QkMonthlyQuiz;
import se.brisatra.quizkampen.views.AvatarFactory;

public class GameTableAdapter extends QkListAdapter<GameTableCell> {
	private ArrayList<GameTableCell>	data;
	/**
	 * Receives row taps and must be set before any row can be clicked.
	 */
	private OnGameTableClickListener	onGameTableClickListener;
	private User						user;
	/**
	 * Optional view set through setPlayButton. When present, it is returned for PLAY_BUTTON cells
	 * in place of the inflated layout and is never bound.
	 */
	private View						playButton;
	
	public interface OnGameTableClickListener {
		public void onGameTableClick(GameTableCell gameTableCell);
	}
	
	public GameTableAdapter(Context context, ArrayList<GameTableCell> data, User user) {
		super(context, 0, data);
		this.data = data;
		this.user = user;
	}
	
	@Override
	public GameTableCell getItem(int position) {
		return data.get(position);
	}
	
	@Override
	public int getQkCount() {
		return data.size();
	}
	
	@Override
	public long getQkItemId(int position) {
		// The id depends on the cell type. Waiting cells use the hash of their waiting-players
		// string, the play button a fixed constant, and recommended opponents the user id. Every
		// other cell uses its game id, so those cells need a non-null game.
		GameTableCell cell = data.get(position);
		if (cell.getGameTableCellType() == GameTableCellType.WAITING_ACCEPT)
			return cell.getWaitingPlayersString().hashCode();
		
		if (cell.getGameTableCellType() == GameTableCellType.PLAY_BUTTON)
			return Long.MAX_VALUE - 2;
		
		if (cell.getGameTableCellType() == GameTableCellType.RECOMMENDED_OPPONENT)
			return cell.getUser().getId();
		
		return cell.getQkGame().getId();
	}
	
	@Override
	public int getQkItemViewType(int position) {
		// The ordinal gives exactly one view type per GameTableCellType constant, which matches
		// getQkViewTypeCount.
		return data.get(position).getGameTableCellType().ordinal();
	}
	
	@Override
	public int getQkViewTypeCount() {
		return GameTableCellType.values().length;
	}
	
	@Override
	public View inflateQkListView(int position, LayoutInflater inflater, ViewGroup parent) {
		// Every play button position gets this same supplied view instead of a newly inflated one.
		if (playButton != null && data.get(position).getGameTableCellType() == GameTableCellType.PLAY_BUTTON)
			return playButton;
		
		final View view = inflater.inflate(R.layout.qk_list_game_table_item, parent, false);
		return view;
	}
	
	@Override
	public void renderQkListView(int position, View view, ViewGroup parent) {
		// The supplied play button has no ViewHolder, so it must not reach ViewHolder.from.
		if (playButton != null && data.get(position).getGameTableCellType() == GameTableCellType.PLAY_BUTTON)
			return;
		
		GameTableCell gameTableCell = data.get(position);
		GameTableAdapter.ViewHolder viewHolder = GameTableAdapter.ViewHolder.from(view, gameTableCell.getGameTableCellType(), onClickListener);
		viewHolder.render(gameTableCell, user, position);
	}
	
	public void setOnGameTableClickListener(OnGameTableClickListener onGameTableClickListener) {
		this.onGameTableClickListener = onGameTableClickListener;
	}
	
	public static class ViewHolder {
		public View		root;
		public TextView	topText, centerText, centerSpanText, bottomText, rightTopText, rightBottomText;
		public ImageView	play;
		public ImageView	chat;
		public ImageView	avatarImage;
		public ImageView	centerImage;
		
		/**
		 * Pixel sizes read once from theme attributes. They size centerText in the your-turn,
		 * opponent-turn and recommended-opponent layouts.
		 */
		private float		nickNameTextSize;
		private float		smallTextSize;
		
		public ViewHolder(View root, GameTableCellType gameTableCellType, View.OnClickListener onClickListener) {
			this.root = root;
			
			nickNameTextSize = FeoGraphicsHelper.getStyledAttributePixelSize(root.getContext(), R.attr.font_size_nickname);
			smallTextSize = FeoGraphicsHelper.getStyledAttributePixelSize(root.getContext(), R.attr.font_size_small);
			
			topText = (TextView) root.findViewById(R.id.topText);
			centerText = (TextView) root.findViewById(R.id.centerText);
			centerSpanText = (TextView) root.findViewById(R.id.centerSpanText);
			bottomText = (TextView) root.findViewById(R.id.bottomText);
			rightTopText = (TextView) root.findViewById(R.id.rightTopText);
			rightBottomText = (TextView) root.findViewById(R.id.rightBottomText);
			avatarImage = (ImageView) root.findViewById(R.id.avatarImage);
			play = (ImageView) root.findViewById(R.id.play);
			chat = (ImageView) root.findViewById(R.id.chatNotification);
			centerImage = (ImageView) root.findViewById(R.id.centerImage);
			
			// In right-to-left layouts the two right-column texts are aligned to START.
			if (FeoGraphicsHelper.isRTL(root.getContext())) {
				rightTopText.setGravity(Gravity.NO_GRAVITY);
				rightTopText.setGravity(Gravity.START);
				rightBottomText.setGravity(Gravity.NO_GRAVITY);
				rightBottomText.setGravity(Gravity.START);
			}
			
			// Everything starts hidden, and each init method below shows and styles only the views
			// its cell type uses. The layout chosen here stays with the view for as long as it
			// carries this holder.
			topText.setVisibility(View.GONE);
			centerText.setVisibility(View.GONE);
			centerSpanText.setVisibility(View.GONE);
			bottomText.setVisibility(View.GONE);
			rightTopText.setVisibility(View.GONE);
			rightBottomText.setVisibility(View.GONE);
			play.setVisibility(View.GONE);
			chat.setVisibility(View.GONE);
			centerImage.setVisibility(View.GONE);
			
			// PLAY_BUTTON has no case here, so a holder built for it keeps every optional view
			// hidden.
			switch (gameTableCellType) {
				case MY_TURN:
					initYourTurn();
				break;
				case WAITING_ACCEPT:
					initWaiting();
				break;
				case OPPONENT_TURN:
					initOpponentPlaying();
				break;
				case FINISHED:
					initFinished();
				break;
				case RECOMMENDED_OPPONENT:
					initRecommendedOpponents();
				break;
			}
			
			// Every row shares the adapter's listener, which finds the cell through the
			// TAG_POSITION that render stores.
			this.root.setOnClickListener(onClickListener);
		}
		
		public static ViewHolder from(View view, GameTableCellType type, View.OnClickListener onClickListener) {
			// The type and listener are used only when no holder is cached yet. An existing holder
			// is returned as it was first built, whatever type is passed now.
			Object tag = view.getTag(R.id.TAG_VIEWHOLDER);
			ViewHolder viewHolder;
			if (tag instanceof ViewHolder)
				viewHolder = (ViewHolder) tag;
			else {
				viewHolder = new ViewHolder(view, type, onClickListener);
				view.setTag(R.id.TAG_VIEWHOLDER, viewHolder);
			}
			return viewHolder;
		}
		
		public void initFinished() {
			centerSpanText.setVisibility(View.VISIBLE);
			rightBottomText.setVisibility(View.VISIBLE);
			
			FeoGraphicsHelper.addGameCellStyle1(centerSpanText);
			FeoGraphicsHelper.addGameCellStyle2(rightBottomText);
		}
		
		public void initOpponentPlaying() {
			centerText.setVisibility(View.VISIBLE);
			rightTopText.setVisibility(View.VISIBLE);
			
			centerText.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize);
			
			FeoGraphicsHelper.addGameCellStyle2(centerText);
			FeoGraphicsHelper.addGameCellStyle2(rightTopText);
		}
		
		public void initRecommendedOpponents() {
			centerText.setVisibility(View.VISIBLE);
			bottomText.setVisibility(View.VISIBLE);
			play.setVisibility(View.VISIBLE);
			
			FeoGraphicsHelper.addGameCellStyle1(centerText);
			FeoGraphicsHelper.addGameCellStyle2(bottomText);
			centerText.setTextSize(TypedValue.COMPLEX_UNIT_PX, nickNameTextSize);
			centerText.setTypeface(FeoGraphicsHelper.getBoldFont(root.getContext()));
			
			play.setImageResource(R.drawable.gametable_ready_arrows);
		}
		
		public void initWaiting() {
			centerText.setVisibility(View.VISIBLE);
			// Takes its size from centerSpanText as set by the layout, because centerSpanText
			// itself stays hidden for waiting cells.
			centerText.setTextSize(TypedValue.COMPLEX_UNIT_PX, centerSpanText.getTextSize());
			FeoGraphicsHelper.addGameCellStyle2(centerText);
			avatarImage.setImageResource(R.drawable.gametable_waiting_avatar);
		}
		
		public void initYourTurn() {
			topText.setVisibility(View.VISIBLE);
			centerText.setVisibility(View.VISIBLE);
			rightTopText.setVisibility(View.VISIBLE);
			bottomText.setVisibility(View.VISIBLE);
			play.setVisibility(View.VISIBLE);
			
			FeoGraphicsHelper.addGameCellStyle2(topText);
			FeoGraphicsHelper.addGameCellStyle1(centerText);
			FeoGraphicsHelper.addGameCellStyle1(rightTopText);
			FeoGraphicsHelper.addGameCellStyle2(bottomText);
			centerText.setTextSize(TypedValue.COMPLEX_UNIT_PX, nickNameTextSize);
			centerText.setTypeface(FeoGraphicsHelper.getBoldFont(root.getContext()));
			
			Drawable drawable = null;
			// In right-to-left layouts the arrows image is flipped so that it points the other
			// way.
			if (FeoGraphicsHelper.isRTL(root.getContext()))
				drawable = FeoGraphicsHelper.flipDrawable(root.getContext(), R.drawable.gametable_ready_arrows);
			else
				drawable = ContextCompat.getDrawable(root.getContext(), R.drawable.gametable_ready_arrows);
			play.setImageDrawable(drawable);
		}
		
		public View render(GameTableCell gameTableCell, User user, int position) {
			Game game = gameTableCell.getQkGame();
			
			boolean showRedChatDotMessageNotifier = false;
			// The chat dot shows only when the cell has a game with unread messages and the last
			// message was not sent by the user. It is hidden otherwise, so a reused row loses an
			// old dot.
			if (game != null && game.isHaveUnreadMessages() && !game.calculateIsLastMessageMine(chat.getContext(), user.getId(), game.getOpponent().getId()))
				showRedChatDotMessageNotifier = true;
			
			if (showRedChatDotMessageNotifier)
				chat.setVisibility(View.VISIBLE);
			else
				chat.setVisibility(View.GONE);
			
			// The position is stored on every bind so the shared click listener can map a tapped
			// row back to its current cell.
			root.setTag(R.id.TAG_POSITION, position);
			
			// A cell without a game is either a recommended opponent or a waiting cell, and
			// waiting rows are also tagged TAG_INACTIVE. A cell with a game passes this holder and
			// the user to the game, which does the filling.
			if (gameTableCell.getQkGame() == null) {
				if (gameTableCell.getGameTableCellType() == GameTableCellType.RECOMMENDED_OPPONENT) {
					renderRecommendedOpponents(gameTableCell);
				} else {
					root.setTag(R.id.TAG_INACTIVE, 1);
					renderWaiting(gameTableCell);
				}
			} else {
				gameTableCell.getQkGame().renderGameTableCell(this, gameTableCell, user);
			}
			return root;
		}
		
		public void renderFinished(GameTableCell gameTableCell) {
			// Shows the opponent's avatar and a "vs" line. For WIN it shows a result image and for
			// every other result a text, choosing the you or opponent wording for timeouts and
			// give-ups. centerImage is hidden first, so a reused row shows it only for wins.
			AvatarFactory.setAvatarForUser(root.getContext(), avatarImage, gameTableCell.getQkGame().getOpponent(), true, gameTableCell.getQkGame());
			String string = root.getContext().getResources().getString(R.string.games_vs_x);
			string = String.format(string, gameTableCell.getQkGame().getOpponent().getName());
			rightBottomText.setText(string);
			centerImage.setVisibility(View.GONE);
			
			switch (gameTableCell.getQkGame().getGameResult()) {
				case WIN:
					centerSpanText.setVisibility(View.GONE);
					
					centerImage.setVisibility(View.VISIBLE);
					centerImage.setImageResource(R.drawable.gametable_vinst);
				break;
				case LOSS:
					centerSpanText.setVisibility(View.VISIBLE);
					string = root.getContext().getResources().getString(R.string.games_loss);
					centerSpanText.setText(string);
				break;
				case DRAW:
					centerSpanText.setVisibility(View.VISIBLE);
					string = root.getContext().getResources().getString(R.string.games_tie);
					centerSpanText.setText(string);
				break;
				case TIMED_OUT:
					centerSpanText.setVisibility(View.VISIBLE);
					if (gameTableCell.getQkGame().youTimedOut())
						string = root.getContext().getResources().getString(R.string.you_timed_out);
					else
						string = root.getContext().getResources().getString(R.string.timed_out);
					centerSpanText.setText(string);
				break;
				case GIVE_UP:
					centerSpanText.setVisibility(View.VISIBLE);
					if (gameTableCell.getQkGame().youGaveUp())
						string = root.getContext().getResources().getString(R.string.you_gave_up);
					else
						string = root.getContext().getResources().getString(R.string.opponent_gave_up);
					centerSpanText.setText(string);
				break;
			}
		}
		
		public void renderMonthlyQuizFinished(GameTableCell gameTableCell) {
			Context context = root.getContext();
			
			QkMonthlyQuiz monthlyQuiz = (QkMonthlyQuiz) gameTableCell.getQkGame();
			// A sponsor image, when present, replaces the opponent avatar and is drawn at half
			// opacity.
			if (monthlyQuiz.getSponsor() != null && monthlyQuiz.getSponsor().getImage() != null) {
				monthlyQuiz.getSponsor().setImageBitmapForView(context, avatarImage);
				ViewHelper.setAlpha(avatarImage, 0.5F);
			} else {
				AvatarFactory.setAvatarForUser(root.getContext(), avatarImage, gameTableCell.getQkGame().getOpponent(), true, gameTableCell.getQkGame());
			}
			
			centerImage.setVisibility(View.GONE);
			centerSpanText.setVisibility(View.VISIBLE);
			
			// centerSpanText is made visible, but only WIN and TIMED_OUT set its text and the quiz
			// name. Any other result leaves both texts as they were.
			switch (gameTableCell.getQkGame().getGameResult()) {
				case WIN:
					// Share of the other players beaten, computed as (players - ranking) /
					// (players - 1). With 11 players and ranking 3 this is 8 / 10 = 0.8, shown as
					// 80%. Ranking 1 gives 100% and last place gives 0%. The int cast truncates,
					// so 85.7 is shown as 85%.
					long totalPlayers = monthlyQuiz.getNumberOfPlayers();
					float beat = (float) totalPlayers - monthlyQuiz.getYourRanking();
					float fraction = beat / (totalPlayers - 1.0F);
					float percentage = fraction * 100;
					String result = String.format(context.getString(R.string.monthly_quiz_you_beat_percentage), ((int) percentage) + "%");
					centerSpanText.setText(result);
					rightBottomText.setText(monthlyQuiz.getName());
				break;
				case TIMED_OUT:
					String string = "";
					if (gameTableCell.getQkGame().youTimedOut())
						string = root.getContext().getResources().getString(R.string.you_timed_out);
					else
						string = root.getContext().getResources().getString(R.string.timed_out);
					centerSpanText.setText(string);
					rightBottomText.setText(monthlyQuiz.getName());
				break;
			}
		}
		
		public void renderOpponentPlaying(GameTableCell gameTableCell) {
			AvatarFactory.setAvatarForUser(root.getContext(), avatarImage, gameTableCell.getQkGame().getOpponent(), true, gameTableCell.getQkGame());
			String string = root.getContext().getResources().getString(R.string.games_plays_round_xx);
			String name = gameTableCell.getQkGame().getOpponent().getName();
			int round = gameTableCell.getQkGame().getRound();
			
			// The Arabic build formats with the English locale, so the name and round number are
			// filled in with Western digits.
			if(QkLanguageHelper.isArabicVersion(root.getContext()))
				string = String.format(Locale.ENGLISH, string, name, round);
			else
				string = String.format(string, name, round);
			centerText.setText(string);
			rightTopText.setText(gameTableCell.getQkGame().getElapsedTimeString(root.getContext()));
		}
		
		public void renderPlayMonthlyQuiz(GameTableCell gameTableCell, User user) {
			Context context = root.getContext();
			
			QkMonthlyQuiz monthlyQuiz = (QkMonthlyQuiz) gameTableCell.getQkGame();
			// The avatar is hidden while its image is set and shown again once the image is in
			// place.
			avatarImage.setVisibility(View.GONE);
			if (monthlyQuiz.getSponsor() != null && monthlyQuiz.getSponsor().getImage() != null) {
				monthlyQuiz.getSponsor().setImageBitmapForView(context, avatarImage);
			} else {
				AvatarFactory.setAvatarForUser(root.getContext(), avatarImage, gameTableCell.getQkGame().getOpponent(), false, gameTableCell.getQkGame());
			}
			avatarImage.setVisibility(View.VISIBLE);
			
			// topText shows the "new" label until this quiz id has been marked as seen. Otherwise
			// it is cleared, so a reused row does not keep the label.
			boolean hasSeenQuiz = QkSettingsHelper.hasSeenMonthlyQuiz(context, monthlyQuiz.getId());
			if (!hasSeenQuiz)
				topText.setText(context.getString(R.string.general_new));
			else
				topText.setText("");
			
			centerText.setText(monthlyQuiz.getName());
			bottomText.setText(context.getString(R.string.games_your_turn_vs) + " " + user.getName());
			rightTopText.setText(String.format(context.getString(R.string.monthly_quiz_expires_in), monthlyQuiz.getTimeUntilExpire(context)));
		}
		
		public void renderRecommendedOpponents(GameTableCell gameTableCell) {
			AvatarFactory.setAvatarForUser(root.getContext(), avatarImage, gameTableCell.getUser(), false, null);
			
			User otherUser = gameTableCell.getUser();
			String name = otherUser.getName();
			int nOpponents = otherUser.getnMutualOpponents();
			ArrayList<User> mutualOpponents = otherUser.getMutualOpponents();
			
			centerText.setText(name);
			
			String string = "";
			// Exactly one listed mutual opponent is shown by name. Any other case, including a
			// null list, shows the count from getnMutualOpponents instead.
			if (mutualOpponents != null && mutualOpponents.size() == 1)
				string = String.format(root.getContext().getString(R.string.recommended_opponents_x_is_mutual_opponent), mutualOpponents.get(0).getName());
			else
				string = String.format(root.getContext().getString(R.string.n_common_opponents), nOpponents);
			bottomText.setText(string);
		}
		
		public void renderWaiting(GameTableCell gameTableCell) {
			// The text is filled from the cell's count of waiting games.
			String string = String.format(root.getContext().getString(R.string.games_waiting_for_x_players), gameTableCell.getnWaitingGames());
			centerText.setText(string);
		}
		
		public void renderWaitingForMonthlyQuiz(GameTableCell gameTableCell) {
			Context context = root.getContext();
			QkMonthlyQuiz monthlyQuiz = (QkMonthlyQuiz) gameTableCell.getQkGame();
			if (monthlyQuiz.getSponsor() != null && monthlyQuiz.getSponsor().getImage() != null) {
				monthlyQuiz.getSponsor().setImageBitmapForView(context, avatarImage);
				ViewHelper.setAlpha(avatarImage, 0.5F);
			} else {
				AvatarFactory.setAvatarForUser(root.getContext(), avatarImage, gameTableCell.getQkGame().getOpponent(), true, gameTableCell.getQkGame());
			}
			
			// Shows the time left until the quiz expires and, in the centre, the quiz name with an
			// awaiting-final-results message.
			rightTopText.setText(String.format(context.getString(R.string.monthly_quiz_expires_in), monthlyQuiz.getTimeUntilExpire(context)));
			centerText.setText(String.format(context.getString(R.string.monthly_quiz_awaiting_final_results), monthlyQuiz.getName()));
		}
		
		public void renderYourTurn(GameTableCell gameTableCell, User user) {
			AvatarFactory.setAvatarForUser(root.getContext(), avatarImage, gameTableCell.getQkGame().getOpponent(), false, gameTableCell.getQkGame());
			topText.setText(R.string.games_your_turn_vs);
			
			// The opponent's name goes in the centre text. The bottom line puts the opponent
			// first: opponent A with 3 points against a user B with 5 gives "A 3-5 B".
			String leftName = gameTableCell.getQkGame().getOpponent().getName();
			String middle = leftName;
			String rightName = user.getName();
			
			centerText.setText(middle);
			String bottom = leftName + " " + gameTableCell.getQkGame().getOpponentScore() + "-" + gameTableCell.getQkGame().getMyScore() + " " + rightName;
			bottomText.setText(bottom);
			
			rightTopText.setText(gameTableCell.getQkGame().getElapsedTimeString(root.getContext()));
		}
	}
	
	/**
	 * Shared by every row. It reads the position stored by render, looks up the cell in data and
	 * forwards it, so it requires onGameTableClickListener to be set.
	 */
	private View.OnClickListener	onClickListener	= new View.OnClickListener() {
												@Override
												public void onClick(View v) {
													int position = (Integer) v.getTag(R.id.TAG_POSITION);
													onGameTableClickListener.onGameTableClick(data.get(position));
												}
											};
	
	/**
	 * Once this is set, every PLAY_BUTTON position shows this single view and skips binding.
	 */
	public void setPlayButton(View playButton) {
		this.playButton = playButton;
	}
}
