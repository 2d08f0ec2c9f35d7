/*
 * Shows the chat between the current user and one opponent and lets the user send messages or
 * delete all of them. Messages are always read from the local database into a ChatAdapter, never
 * taken straight from the network. Sending posts to the API and, on success, stores the returned
 * messages, then clears the adapter and reloads it from the database. The same clear-and-reload is
 * used after deleting, so the adapter never holds duplicates. The user, opponent and game ids come
 * from the launching intent and are needed by both the database and the API calls.
 */
package se.brisatra.quizkampen.act.game;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;

import org.json.JSONObject;

import se.brisatra.quizkampen.act.base.QkBackgroundActivity;
import se.brisatra.quizkampen.adapters.QkPaddingView;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.callback.QkErrorDialogAgnosticErrorTriggersDialogCallback;
import se.brisatra.quizkampen.connection.client.QkApiWrapper;
import se.brisatra.quizkampen.connection.common.QkGaeJsonHelper;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.dialogs.custom.CustomDialog;
import se.brisatra.quizkampen.models.QkGame;
import se.brisatra.quizkampen.models.User;

public class ChatActivity extends QkBackgroundActivity {

    private ListView mListView;
    private EditText mEditText;
    private DatabaseHandler mDatabaseHandler;
    private User mCurrentUser;
    private ChatAdapter mAdapter;
    /**
     * Both ids come from intent extras in onCreate and are 0 when an extra is missing.
     */
    private long mOpponentId;
    private long mGameID;

    @Override
    public void initActionBar() {
        // Trash icon
        ImageView imageTrash = new ImageView(this);
        imageTrash.setImageResource(R.drawable.actionbar_trash_selector);

        imageTrash.setContentDescription(getResources().getString(R.string.chat_delete_messages));
        imageTrash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeAllMessages();
            }
        });

        ArrayList<ImageView> views = new ArrayList<>();
        views.add(imageTrash);

        generateActionBar(views);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_discuss);

        mListView = (ListView) findViewById(R.id.listView1);

        // Top padding added as a list header
        QkPaddingView header = new QkPaddingView(this, 0, (int) getResources().getDimension(R.dimen.qk_top_margin), 0, 0);
        // The padding header sits at list position 0, so every list index is shifted by one
        // relative to the message it shows.
        mListView.addHeaderView(header);
        mDatabaseHandler = new DatabaseHandler(this);

        long userId = getIntent().getLongExtra(DatabaseHandler.KEY_USER_ID, 0);
        mOpponentId = getIntent().getLongExtra("opponent_id", 0);
        mGameID = getIntent().getLongExtra(GameActivity.KEY_GAME_ID, 0);

        // The user is loaded once here and later supplies the id for every message, game and coin
        // query.
        mCurrentUser = mDatabaseHandler.getUser(userId);

        mAdapter = new ChatAdapter(this, R.layout.listitem_discuss, mCurrentUser, screenWidth);
        mListView.setAdapter(mAdapter);

        mEditText = (EditText) findViewById(R.id.editText1);

        // Send the message when enter is pressed
        mEditText.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // If the event is a key-down event on the "enter" button
                boolean isHandled = false;
                // Only the key-down of Enter sends; returning true consumes it so no newline is
                // typed, while the matching key-up falls through as unhandled.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    // Perform action on enter button down
                    sendMessage();
                    isHandled = true;
                }

                return isHandled;
            }
        });

        ImageButton sendButton = (ImageButton) findViewById(R.id.chatSendButton);
        sendButton.setContentDescription(getResources().getString(R.string.send_message));
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage();
            }
        });

        addItems();

        // The scroll is posted so it runs after the list has laid out its rows.
        if (mListView != null) {
            mListView.post(new Runnable() {
                @Override
                public void run() {
                    // The adapter seen by the list includes the header row, so with 5 messages the
                    // count is 6 and position 5 is the last message; with no messages it scrolls
                    // to the header at 0.
                    mListView.smoothScrollToPosition(mListView.getAdapter().getCount() - 1);
                }
            });
        }
    }

    /**
     * Appends the stored messages for this user and opponent; callers reloading the list must
     * clear the adapter first or every message appears twice. A null result adds nothing.
     */
    private void addItems() {
        ArrayList<QkMessage> messages = mDatabaseHandler.getMessages(mCurrentUser.getId(), mOpponentId);

        if (messages != null) {
            for (QkMessage message : messages) {
                mAdapter.add(message);
            }
        }

        mListView.clearFocus();
        mListView.post(new Runnable() {
            @Override
            public void run() {
                // getCount includes the header row, so count minus one is the last message's
                // position.
                int lastItem = mListView.getCount() - 1;
                mListView.setSelection(lastItem);
            }
        });
    }

    /**
     * Marks the current game as read and persists it; for lifeline games the user's unsynced coin
     * count is also written back to the database first.
     */
    private void saveCurrentGame() {
        QkGame qkGame = mDatabaseHandler.getGame(mGameID, mCurrentUser.getId());
        if (qkGame.getMode() == QkGame.GAME_MODE_LIFELINES) {
            mDatabaseHandler.setUserCoinsUnsynced(mCurrentUser.getId(), mCurrentUser.getUnsyncedCoins());
        }
        qkGame.setHaveUnreadMessages(false);

        mDatabaseHandler.saveGame(qkGame);
    }

    /**
     * Posts the message, then refreshes the list and clears the edittext
     */
    private void sendMessage() {
        String messageText = mEditText.getText().toString().trim();

        // The text is trimmed first, so input made only of whitespace sends nothing.
        if (!messageText.equals("")) {
            final QkMessage message = new QkMessage(messageText, mOpponentId, mCurrentUser.getId(), null);
            QkApiWrapper qkApiWrapper = QkApiWrapper.getInstance(this);

            // The post runs asynchronously; nothing local changes until the server answers, so the
            // typed text stays in the box if the request fails.
            qkApiWrapper.postMessage(mGameID, message).enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(this) {
                @Override
                protected void onApiSuccess(JSONObject object) {
                    // The server response carries the messages, which are stored before the list
                    // is reloaded so the new one shows up.
                    QkGaeJsonHelper.saveMessages(mCurrentUser.getId(), object, mDatabaseHandler);

                    mEditText.setText("");
                    InputMethodManager imm = (InputMethodManager) ChatActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);

                    // Cleared before addItems because addItems only appends.
                    mAdapter.clear();
                    addItems();
                    mDatabaseHandler.updateUnreadMessages(mCurrentUser.getId(), mOpponentId);

                    saveCurrentGame();
                }
            });
        }
    }

    private DataUpdateReceiver dataUpdateReceiver;

    private class DataUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("se.brisatra.quizkampen.REFRESH_GAMETABLE")) {
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (dataUpdateReceiver != null) {
            // Only the receiver registered in onResume is unregistered here; the instance is kept
            // and registered again on the next resume.
            unregisterReceiver(dataUpdateReceiver);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Created once and reused across pause/resume cycles.
        if (dataUpdateReceiver == null) dataUpdateReceiver = new DataUpdateReceiver();

        IntentFilter intentFilter = new IntentFilter("se.brisatra.quizkampen.REFRESH_GAMETABLE");
        registerReceiver(dataUpdateReceiver, intentFilter);
    }

    public void removeAllMessages() {
        // Builds a confirm dialog; "No" does nothing, "Yes" deletes the conversation.
        CustomDialog dialog = (new CustomDialog.Builder(this))
                .withTitle(R.string.chat_remove_messages_title)
                .withText(R.string.chat_remove_messages)
                .addButton(CustomDialog.Builder.ACTION_NEGATIVE, getString(R.string.general_no), null, true, false)
                .addButton(CustomDialog.Builder.ACTION_POSITIVE, getString(R.string.general_yes), new View.OnClickListener() {
                    @Override
                    public void onClick(@NonNull View v) {
                        // Update latest message
                        mDatabaseHandler.updateLatestMessage(mCurrentUser.getId());
                        // The database rows are removed before the list is reloaded, so the reload
                        // reflects what is left stored.
                        mDatabaseHandler.removeAllMessages(mCurrentUser.getId(), mOpponentId);

                        mAdapter.clear();
                        addItems();
                    }
                }, true, false)
                .build();

        final CustomDialog finalDialog = dialog;
        // Posted to the UI thread so the dialog can be shown even when this method is called from
        // another thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                finalDialog.show();
            }
        });
    }

}
