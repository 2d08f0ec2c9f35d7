/*
 * Drives the app through the coin store and the premium gift, then checks the results in the
 * phone's database, in the printed screen and on the game server. Each test first reaches its
 * screen through boot and run commands. IabHelper.completeNextPurchase is called before a tap that
 * should be paid; the earlier taps leave the purchase unpaid. StubGameServer.failRequests makes a
 * server path fail until it is called with null.
 */
package se.brisatra.quizkampen.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

import se.brisatra.quizkampen.AppTestCase;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.helpers.billing.IabHelper;
import se.brisatra.stubserver.StubGameServer;

/** The coin store and the premium gift, through the billing stand-in. */
public class CoinsJobsTest extends AppTestCase {

    /**
     * A new handler on the current activity for each call, so every read sees what the app has
     * written so far.
     */
    private DatabaseHandler db() {
        return new DatabaseHandler(device.activity());
    }

    /**
     * Returns the balance stored for the current user, which can differ from the number the bank
     * view shows.
     */
    private long coins() {
        DatabaseHandler db = db();
        return db.getUserCoins(db.getSettings().getCurrentUserID()).nCoins;
    }

    /** Quick start, a lifeline game against a random opponent, its shop button. */
    private String openCoinStore() {
        boot();
        run("tap quickStartButton", "type usernameEditText Anna", "key usernameEditText done", "wait 1000",
                "tap \"Start a new game\"", "tap \"Random opponent\"", "wait 500", "tap Lifelines", "wait 500", "row list 3");
        return run("tap \"Coin store\"");
    }

    /**
     * Matches the printed view tree, where the bank's number is the text line just under
     * LifelineBankView, indented four spaces.
     */
    private static boolean bankShows(String screen, long coins) {
        return screen.contains("LifelineBankView\n    - FeoAutoFitTextView2 \"" + coins + "\"");
    }

    @Test
    public void coinStoreSellsBundlesOnlyWhenThePurchaseCompletes() {
        String screen = openCoinStore();
        assertTrue(screen, screen.contains("\"COIN STORE\""));
        assertTrue(screen, screen.contains("\"50 coins\"") && screen.contains("\"$0.99\"")
                && screen.contains("\"1500 coins\"") && screen.contains("\"$19.99\""));
        // the 50 starting coins are hidden until the lifeline tutorial has been seen
        assertTrue(screen, bankShows(screen, 0));
        assertEquals(50, coins());

        screen = run("tap $0.99"); // the billing stand-in answers unpaid: a user cancel
        assertTrue(screen, screen.contains("\"COIN STORE\"") && !screen.contains("-- dialog"));
        assertEquals(50, coins());
        assertFalse(db().hasAnyPurchase());

        // Given before this tap and not before the $0.99 tap, so only this purchase is paid.
        IabHelper.completeNextPurchase();
        screen = run("tap $1.99");
        assertFalse(screen, screen.contains("\"COIN STORE\"")); // bought: the store closes
        assertEquals(170, coins()); // the server's balance after addCoins
        assertFalse(db().hasAnyPurchase());
        screen = run("tap \"Coin store\"");
        // The store hides the 50 starting coins, so the stored 170 shows as 170 - 50 = 120.
        assertTrue(screen, bankShows(screen, 120));
    }

    @Test
    public void aPurchaseThatFailsToSyncIsKeptAndTheWarningRetriesIt() {
        openCoinStore();
        // With add_coins failing, the paid purchase stays in the database and the balance stays at
        // 50.
        StubGameServer.failRequests("purchases/add_coins");
        IabHelper.completeNextPurchase();
        String screen = run("tap $0.99");
        assertTrue(db().hasAnyPurchase());
        assertEquals(50, coins());
        assertTrue(screen, screen.contains("desc \"Sync\"") && !screen.contains("-- dialog"));

        // Lifting the failure lets Sync send the kept purchase: 50 + 50 = 100 stored, with 50
        // shown while the starting coins stay hidden.
        StubGameServer.failRequests(null);
        screen = run("tap Sync");
        assertFalse(db().hasAnyPurchase());
        assertEquals(100, coins());
        assertTrue(screen, bankShows(screen, 50) && !screen.contains("desc \"Sync\""));
    }

    /** Another person, on his own phone, signs up and challenges the named player; returns his session cookie. */
    private static String otherPlayerChallenges(String name, String opponent) throws Exception {
        // The new player has no session yet, so no cookie is sent; the name=value pair before the
        // first ';' of Set-Cookie is his session.
        String cookie = post("users/create", "name=" + name + "&password=0123456789abcdef", null).getHeaderField("Set-Cookie").split(";")[0];
        // The search reply holds the found player under "u"; that user_id is the opponent for
        // games/new.
        String id = json(post("users/search", "query=" + opponent, cookie)).getAsJsonObject("u").get("user_id").getAsString();
        post("games/new", "opponent_id=" + id + "&mode=0", cookie).disconnect();
        return cookie;
    }

    /**
     * Reads the reply body as UTF-8 and parses it as one JSON object; the try block closes the
     * reader even when parsing throws.
     */
    private static JsonObject json(HttpURLConnection c) throws Exception {
        try (InputStreamReader in = new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)) {
            return new JsonParser().parse(in).getAsJsonObject();
        }
    }

    @Test
    public void giftPremiumFromTheGameHeaderIsGivenOnlyWhenThePurchaseCompletes() throws Exception {
        boot();
        run("tap quickStartButton", "type usernameEditText Anna", "key usernameEditText done", "wait 1000");
        String berit = otherPlayerChallenges("Berit", "Anna");
        // The push makes the table show Berit's challenge; YES accepts it, and the game's row
        // opens the screen with the gift button.
        run("push message_text=Berit g=0", "tap YES", "tap \"Your turn against\"");
        String screen = run("tap GiftPremiumButton");
        assertTrue(screen, screen.contains("Give premium to Berit?"));
        screen = run("tap \"YES ($2.99)\""); // canGivePremium, then the billing stand-in answers unpaid
        assertTrue(screen, screen.contains("GiftPremiumButton") && !screen.contains("-- dialog") && !screen.contains("-- window"));
        assertFalse(premium(berit));

        IabHelper.completeNextPurchase();
        screen = run("tap GiftPremiumButton", "tap \"YES ($2.99)\"");
        assertTrue(premium(berit)); // givePremium reached the server
        assertTrue(screen, screen.contains("GiftPremiumButton")); // its smoke puff plays
        screen = run("wait 1500"); // then it is gone
        assertFalse(screen, screen.contains("GiftPremiumButton"));
    }

    /**
     * Asks the server with Berit's own session, so the flag read is hers and not the app user's.
     */
    private static boolean premium(String cookie) throws Exception {
        return json(post("games/active", "", cookie)).getAsJsonObject("user").get("feo").getAsBoolean();
    }
}
