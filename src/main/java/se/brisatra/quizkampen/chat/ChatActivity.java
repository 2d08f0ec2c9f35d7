/*
 * Runs the chat between the local user and an opponent in one game. onCreate reads the user,
 * opponent and game ids from the intent, loads the user from the database, fills a MessageAdapter
 * with stored messages, and wires both the key listener and the send button to sendMessage. While
 * the activity is resumed, a RefreshReceiver listens for game-table refresh broadcasts. The
 * action-bar trash icon leads to a yes/no dialog about removing messages.
 */
package se.brisatra.quizkampen.chat;

import android.app.AlertDialog;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;

import se.brisatra.quizkampen.BaseActivity;
import se.brisatra.quizkampen.database.DatabaseHelper;
import se.brisatra.quizkampen.de.premium.R;
import se.brisatra.quizkampen.gameactivity.GameActivity;
import se.brisatra.quizkampen.model.User;
import se.brisatra.quizkampen.server.AccountService;

public class ChatActivity extends BaseActivity {

	MessageAdapter adapter;
	ListView listView;
	EditText messageEdit;

	DatabaseHelper database;

	User user;
	/**
	 * Both default to 0 when the intent lacks the extra.
	 */
	long opponentId;
	long gameId;

	/**
	 * Created once and reused; each registration in onResume is paired with the unregistration in
	 * onPause.
	 */
	private RefreshReceiver refreshReceiver;

	// Sends the typed text, if any, as a chat message to the opponent
	void sendMessage() {
		// Trimmed, so empty or whitespace-only input sends nothing.
		String text = messageEdit.getText().toString().trim();
		if (!text.equals("")) {
			// The recipient is the opponent and the sender is the local user.
			ChatMessage message = new ChatMessage(text, opponentId, user.getId(), null);
			// The local database is passed along with the message; SendMessageCallback receives
			// the result.
			AccountService.getInstance(this).sendChatMessage(gameId, user, message, database, this, new SendMessageCallback(this));
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_discuss);

		listView = (ListView) findViewById(R.id.listView1);
		database = new DatabaseHelper(this);

		// get the local user
		long user_id = getIntent().getLongExtra(DatabaseHelper.USER_ID_EXTRA, 0);

		opponentId = getIntent().getLongExtra("opponent_id", 0);
		gameId = getIntent().getLongExtra(GameActivity.GAME_ID_EXTRA, 0);

		// Hämtar den lokala användaren
		user = database.getUser(user_id);

		adapter = new MessageAdapter(getApplicationContext(), R.layout.listitem_discuss, user);
		listView.setAdapter(adapter);

		messageEdit = (EditText) findViewById(R.id.editText1);

		messageEdit.setOnKeyListener(new MessageKeyListener(this));

		ImageButton sendButton = (ImageButton) findViewById(R.id.chatSendButton);
		sendButton.setOnClickListener(new SendClickListener(this));

		// Runs after the adapter is attached, so the stored messages appear at once.
		loadMessages();
	}

	@Override
	public void onResume() {
		super.onResume();

		if (refreshReceiver == null) {
			refreshReceiver = new RefreshReceiver(this);
		}

		// Listen for game table refreshes
		IntentFilter filter = new IntentFilter("se.brisatra.quizkampen.REFRESH_GAMETABLE");
		registerReceiver(refreshReceiver, filter);
	}
	
	public final void showRemoveMessagesDialog() {
		String title = getResources().getString(R.string.chat_remove_messages_title);
		String message = getResources().getString(R.string.chat_remove_messages);
		String positiveButton = getResources().getString(R.string.general_yes);
		String negativeButton = getResources().getString(R.string.general_no);

		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle(title);
		alertDialog.setMessage(message);

		// "No" only closes the dialog through CancelRemoveListener; "Yes" hands the removal to
		// RemoveMessagesListener.
		alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, negativeButton, new CancelRemoveListener(this));
		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, positiveButton, new RemoveMessagesListener(this));
		alertDialog.show();
	}

	final void loadMessages() {
		ArrayList<ChatMessage> list = database.getChatMessages(user.getId(), opponentId);
		// A null result adds no rows, but the list is still scrolled.
		if (list != null) {
			for (ChatMessage msg : list) {
				adapter.addMessage(msg);
			}
		}

		listView.clearFocus();
		// The scroll is posted so that it runs after the list has laid out the rows just added; an
		// immediate scroll could stop short of the end.
		listView.post(new ScrollToEndRunnable(this));
	}

	@Override
	protected void onPause() {
		super.onPause();

		// The null check covers a pause without an earlier resume; after any onResume the receiver
		// exists and is registered.
		if (refreshReceiver != null) {
			unregisterReceiver(refreshReceiver);
		}
	}

	@Override
	public final void createActionBarButtons() {
		// A single trash icon whose listener leads to showRemoveMessagesDialog.
		ImageView b = new ImageView(this);
		b.setImageResource(R.drawable.actionbar_trash_selector);
		b.setOnClickListener(new TrashClickListener(this));

		ArrayList<ImageView> icons = new ArrayList<ImageView>();
		icons.add(b);

		setActionBarButtons(icons);
	}

}
