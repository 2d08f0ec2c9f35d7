/*
 * Shows the players blocked by the player whose id arrives in the launching intent. onCreate loads
 * that player and the blocked list from the database and hands both, together with the helper, to
 * the adapter. onResume reloads the list so that changes made while the screen was hidden appear.
 */
package se.brisatra.quizkampen;

import android.os.Bundle;
import android.widget.ListView;

import java.util.ArrayList;

import se.brisatra.quizkampen.data.DatabaseHelper;
import se.brisatra.quizkampen.de.premium.R;
import se.brisatra.quizkampen.model.User;

public class BlockPlayerActivity extends BaseActivity {

    private ArrayList<User> blockedPlayers;
    private DatabaseHelper dataHelper;
    private User player;
    private BlockedPlayerAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dataHelper = new DatabaseHelper(this);
        // getExtras() is used without a check, so this screen needs an intent that carries the
        // player id extra.
        long playerId = getIntent().getExtras().getLong(DatabaseHelper.EXTRA_ID);
        player = dataHelper.getPlayer(playerId);
        setContentView(R.layout.block_player);
        ListView list = (ListView) findViewById(R.id.list);
        blockedPlayers = dataHelper.getBlockedPlayers(player.getId());
        // A null result becomes an empty list, so the adapter always gets a list.
        if (blockedPlayers == null)
            blockedPlayers = new ArrayList<User>();
        adapter = new BlockedPlayerAdapter(this, blockedPlayers, player, dataHelper);
        list.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (dataHelper != null) {
            blockedPlayers = dataHelper.getBlockedPlayers(player.getId());
            // When the query yields null, the adapter keeps the list it already holds.
            if (blockedPlayers != null)
                adapter.setBlockedPlayers(blockedPlayers);
        }
    }
}
