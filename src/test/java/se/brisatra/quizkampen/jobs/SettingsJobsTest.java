/*
 * Exercises the settings screens reached from the game table: the menu's rows, user settings,
 * notification preferences, blocked players, the avatar editor, colours, promo codes, help and
 * credits. Most tests log in by quick start through openSettings, which returns the session cookie
 * in a one-element array. They drive the UI with run commands, then check both the app's own
 * database (through me) and the server's record of the player (through serverUser and the
 * inherited api helper). Small view helpers render drawables into bitmaps to compare colours and
 * pictures, find text views by their text, and read the URL a WebView last loaded.
 */
package se.brisatra.quizkampen.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Vibrator;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.net.URLEncoder;
import java.util.ArrayList;

import se.brisatra.quizkampen.AppTestCase;
import se.brisatra.quizkampen.CreditsActivity;
import se.brisatra.quizkampen.EulaActivity;
import se.brisatra.quizkampen.act.base.QkActivity;
import se.brisatra.quizkampen.act.settings.CreateAvatarActivity;
import se.brisatra.quizkampen.act.settings.HelpActivity;
import se.brisatra.quizkampen.act.settings.UserSettingsActivity;
import se.brisatra.quizkampen.adapters.BasicListData;
import se.brisatra.quizkampen.adapters.QkColorHelper;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.client.QkApiWrapper;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.helpers.QkHelper;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.models.User;

/**
 * The settings jobs, each from the game table's settings icon. A tall screen keeps every
 * row of the settings lists on it. Other players are made through the stand-in server's HTTP API.
 */
@Config(qualifiers = "w400dp-h1400dp")
public class SettingsJobsTest extends AppTestCase {

    /**
     * Fetches the server's view of the player through games/active with the player's session; the
     * tests read name, user_id, blocked, avatar_code and coins from its user object.
     */
    private static JSONObject serverUser(String[] player) throws Exception {
        return api(player, "games/active").getJSONObject("user");
    }

    /** Quick start as name, then the game table's settings icon; returns the player's session. */
    private String[] openSettings(String name) {
        boot();
        String screen = run("tap quickStartButton", "type usernameEditText " + name, "key usernameEditText done");
        assertTrue(screen, screen.contains("GameTableActivity"));
        // The auth cookie's value is taken while the game table is shown and wrapped in an array,
        // the form that serverUser and api expect.
        String[] me = {QkSettingsHelper.getAuthCookie(device.activity()).getValue()};
        // This taps the game table's settings icon; in later tests a second "tap Settings" taps
        // the settings menu's row of the same name.
        screen = run("tap Settings");
        assertTrue(screen, screen.contains("SettingsActivity"));
        return me;
    }

    private User me() {
        DatabaseHandler db = new DatabaseHandler(device.activity());
        // Reads the current player from the app's own database, so it reflects what the app saved,
        // not what the server holds.
        return db.getUser(db.getSettings().getCurrentUserID());
    }

    private static Bitmap pixels(Drawable d, int w, int h) {
        // ARGB_8888 keeps alpha, so a pixel that nothing drew on reads back as 0.
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // The bounds must be set before drawing; without them the drawable has no area to draw
        // into.
        d.setBounds(0, 0, w, h);
        d.draw(new Canvas(b));
        return b;
    }

    private static int colorOf(Drawable layered) {
        // Only the bottom layer is drawn, at 1×1, so the single pixel is that layer's colour and
        // the layers above it are ignored.
        return pixels(((LayerDrawable) layered).getDrawable(0), 1, 1).getPixel(0, 0);
    }

    private TextView text(String text) {
        ArrayList<View> found = new ArrayList<>();
        device.activity().getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // Takes the first view whose text matches; if none matches, get(0) throws and the test
        // fails.
        return (TextView) found.get(0);
    }

    private String loadedUrl() {
        return shadowOf((WebView) device.activity().findViewById(R.id.webview)).getLastLoadedUrl();
    }

    @Test
    public void settingsMenuShowsTheRowsTheServerAndTheBuildAllow() {
        openSettings("Anna");
        // Newlines are replaced with spaces so the regex's '.' can span the whole dump, which
        // checks that the rows appear in this order.
        String screen = run("screen").replace('\n', ' ');
        assertTrue(screen, screen.matches(".*\"Promo code\".*\"Settings\".*\"Avatar\".*\"Colours\".*\"Question workshop\".*\"Help\".*\"Terms of use\".*"));
        assertFalse(screen, screen.contains("Write questions") || screen.contains("Premium")); // workshop on; premium app
        assertTrue(screen, screen.contains("desc \"Credits\""));
    }

    @Test
    public void userSettingsSaveNameEmailPasswordSoundAndTextSize() throws Exception {
        String[] me = openSettings("Anna");
        String screen = run("tap Settings");
        // Save starts disabled because nothing differs from the saved values; typing one character
        // enables it, and clearing the field disables it again.
        assertTrue(screen, screen.contains("saveSettings AutoFitButton \"Save\" [disabled]"));
        run("type emailEditText x");
        assertTrue(device.activity().findViewById(R.id.saveSettings).isEnabled());
        run("type emailEditText ");
        assertFalse(device.activity().findViewById(R.id.saveSettings).isEnabled());

        run("type usernameEditText Annie", "type emailEditText Annie@Example.org", "type passwordEditText abc123",
                "type passswordAgainEditText abc124");
        screen = run("tap saveSettings");
        // The password mismatch stops the save before anything reaches the server, so the server
        // still holds the old name.
        assertTrue(screen, screen.contains("The passwords do not match."));
        assertEquals("Anna", serverUser(me).getString("name"));
        run("tap OK", "type passswordAgainEditText abc123");
        // The wait lets the save request finish before its results are checked.
        screen = run("tap saveSettings", "wait 500");
        assertTrue(screen, screen.contains("Your new settings are saved.") && screen.contains("\"Save\" [disabled]"));
        assertEquals("Annie", me().getName());
        // The email is stored in lower case, as typed mixed case shows.
        assertEquals("annie@example.org", me().getEmail());
        // The app's salt comes from a private static method, called by reflection with the
        // activity as its context; logging in with the password hashed the same way shows that the
        // server stored the new password.
        String salt = ReflectionHelpers.callStaticMethod(QkApiWrapper.class, "getRandomString",
                ReflectionHelpers.ClassParameter.from(Context.class, device.activity()));
        assertTrue(api(new String[]{null}, "users/login", "name", "Annie", "password",
                QkHelper.generatePseudoEncryption("abc123", salt)).optBoolean("logged_in"));

        // After clearing the other fields, typing the old name makes the form differ from the
        // just-saved name, so Save turns on again.
        run("tap OK", "type passwordEditText ", "type passswordAgainEditText ", "type emailEditText ", "type usernameEditText Anna");
        assertTrue(device.activity().findViewById(R.id.saveSettings).isEnabled()); // compared with the saved values

        run("tap Sound effects");
        assertFalse(QkSettingsHelper.isUsingSound(device.activity()));
        // The activity is kept because a text-size change recreates the screen; the new instance
        // must differ and must show larger text.
        Activity before = device.activity();
        float size = text("Sound effects").getTextSize();
        run("tap Text size", "tap Large");
        // The Large option is stored as font size 2.
        assertEquals(2, QkSettingsHelper.getFontSize(before));
        assertTrue(device.activity() instanceof UserSettingsActivity && device.activity() != before);
        assertTrue(text("Sound effects").getTextSize() > size);
    }

    /** The picture of the settings row with this text. */
    private int picture(String row) {
        // Walks the adapter rather than the visible views, so rows scrolled off screen are found
        // too; items that are not BasicListData are skipped.
        ListView list = (ListView) device.activity().findViewById(R.id.basicList);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof BasicListData && row.equals(((BasicListData) item).text)) return ((BasicListData) item).image;
        }
        throw new AssertionError("no row " + row);
    }

    @Test
    public void notificationRowsAreThePreferencesThePushReads() {
        openSettings("Anna");
        String screen = run("tap Settings", "tap Notifications");
        // Tapping Notifications toggles the preference: it first shows the sub-rows, then hides
        // them, and with notifications off a push posts nothing.
        assertTrue(screen, screen.contains("\"Vibrate\"") && screen.contains("\"Notification sound\""));
        screen = run("tap Notifications");
        assertFalse(screen, screen.contains("\"Vibrate\""));
        screen = run("push message_text=Hello");
        assertFalse(screen, screen.contains("== notification"));
        run("tap Notifications");
        assertEquals(R.drawable.settings_unvibrate_button, picture("Vibrate")); // off: the picture says so, as the sound row's does
        assertEquals(R.drawable.settings_sound_on, picture("Notification sound"));
        // Each tap flips its preference: vibration goes on and notification sound goes off, so the
        // next push has a null sound and vibrates for 250 ms.
        run("tap Vibrate", "tap Notification sound");
        assertTrue(QkSettingsHelper.isUsingNotificationVibrate(device.activity()));
        assertEquals(R.drawable.settings_vibrate_button, picture("Vibrate"));
        assertEquals(R.drawable.settings_sound_off, picture("Notification sound"));
        screen = run("push message_text=Hello");
        assertTrue(screen, screen.contains("| Hello"));
        NotificationManager nm = (NotificationManager) device.activity().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(null, nm.getActiveNotifications()[0].getNotification().sound);
        assertEquals(250, shadowOf((Vibrator) device.activity().getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    @Test
    public void blockPlayersListsCandidatesBlocksBySearchAndUnblocks() throws Exception {
        boot();
        run("tap quickStartButton", "type usernameEditText Anna", "key usernameEditText done");
        String[] me = {QkSettingsHelper.getAuthCookie(device.activity()).getValue()};
        // The server's user id is needed as the opponent id in the games the other players start.
        long myId = serverUser(me).getLong("user_id");
        for (String name : new String[]{"Bea", "Cleo"}) {
            String[] p = {null};
            // Each new player gets its own session in p and then challenges the app's player,
            // which makes both of them blocking candidates.
            api(p, "users/create", "name", name, "password", "secret");
            api(p, "games/new", "opponent_id", String.valueOf(myId), "mode", "0");
        }
        run("push message_text=x g=0", "tap YES", "tap NO"); // Cleo's is on top: a past opponent; Bea declined
        run("tap Settings", "tap Settings", "tap Blocked players");
        String screen = run("tap Edit", "tap Block a player");
        assertTrue(screen, screen.contains("\"Bea\"") && screen.contains("\"Cleo\""));
        // The search finds a player who is not in the candidate list, so blocking does not depend
        // on having played against that player.
        run("type search_src_text Tina", "key search_src_text search");
        screen = run("tap centerText");
        assertTrue(screen, screen.contains("Block Tina?"));
        // Confirming blocks the player on the server and returns to the blocked list, which now
        // offers Unblock player.
        screen = run("tap YES");
        assertTrue(screen, screen.contains("BlockPlayerActivity") && screen.contains("\"Tina\"") && screen.contains("Unblock player"));
        JSONArray blocked = serverUser(me).getJSONArray("blocked");
        assertEquals(1, blocked.length());
        assertEquals("Tina", blocked.getJSONObject(0).getString("name"));
        screen = run("tap Unblock player");
        assertFalse(screen, screen.contains("\"Tina\""));
        assertEquals(0, serverUser(me).getJSONArray("blocked").length());
        // After unblocking, the local store returns null rather than an empty list for this
        // player.
        assertEquals(null, new DatabaseHandler(device.activity()).getBlockedUsers(myId));
    }

    @Test
    public void avatarEditorSavesTheCodeAndTheGameTableShowsIt() throws Exception {
        boot();
        run("tap quickStartButton", "type usernameEditText Anna", "key usernameEditText done");
        String[] me = {QkSettingsHelper.getAuthCookie(device.activity()).getValue()};
        // The game table's avatar is rendered before the edit, so the end of the test can tell
        // that it was redrawn.
        Bitmap tableBefore = pixels(((ImageView) device.activity().findViewById(R.id.avatarImage)).getDrawable(), 64, 64);
        run("tap Settings", "tap Avatar");
        assertTrue(device.activity() instanceof CreateAvatarActivity);
        ImageView preview = (ImageView) device.activity().findViewById(R.id.imageAvatar);
        for (int row = 1; row <= 5; row++) { // the next part in each row: the preview follows each slide
            Bitmap previewBefore = pixels(preview.getDrawable(), 64, 64);
            // Each swipe moves that row's pager to its next part, and the preview must be redrawn
            // every time.
            run("swipe ViewPager " + row + " left");
            assertFalse("row " + row, pixels(preview.getDrawable(), 64, 64).sameAs(previewBefore));
        }
        run("tap saveAvatarButton");
        // After one swipe in each of the five rows, the saved code is 0101010101, both on the
        // server and in the local database.
        assertEquals("0101010101", serverUser(me).getString("avatar_code"));
        assertEquals("0101010101", me().getAvatarCode());
        // Two backs go through the settings menu to the game table, which must draw the avatar
        // from the new code.
        String screen = run("back", "back");
        assertTrue(screen, screen.contains("GameTableActivity"));
        assertFalse(pixels(((ImageView) device.activity().findViewById(R.id.avatarImage)).getDrawable(), 64, 64).sameAs(tableBefore));
    }

    @Test
    public void colourChangesTheBackgroundAndToolbarOfTheScreens() {
        openSettings("Anna");
        Activity a = device.activity();
        // Index 2 is the colour that color_button3 selects, as the getBackgroundInt check shows;
        // the expected colours are computed first so the test can show that the screen did not
        // already use them.
        int background = QkColorHelper.getBackgroundColor(2, a), toolbar = QkColorHelper.getActionbarColor(2, a);
        assertNotEquals(background, colorOf(a.getWindow().getDecorView().getBackground()));
        run("tap Colours", "tap color_button3");
        assertEquals(2, QkSettingsHelper.getBackgroundInt(device.activity()));
        assertEquals(background, colorOf(device.activity().getWindow().getDecorView().getBackground()));
        // The settings screen shown after back must also use the new colour, on both its window
        // background and its toolbar.
        String screen = run("back");
        assertTrue(screen, screen.contains("SettingsActivity"));
        a = device.activity();
        assertEquals(background, colorOf(a.getWindow().getDecorView().getBackground()));
        assertEquals(toolbar, colorOf(((QkActivity) a).getToolbar().getBackground()));
    }

    @Test
    public void promoCodeAddsCoinsAndAWrongCodeShowsTheServersPopup() throws Exception {
        String[] me = openSettings("Anna");
        // A wrong code shows the server's popup title and message; the wait lets the request
        // finish.
        String screen = run("tap Promo code", "type code_edit_text NOSUCHCODE", "tap submit_button", "wait 500");
        assertTrue(screen, screen.contains("Invalid code") && screen.contains("The code NOSUCHCODE is not valid."));
        run("tap OK");
        // The coins are read after the failed code, so the rise checked below comes only from the
        // accepted code.
        long coins = me().getCoins().nCoins;
        screen = run("tap Promo code", "type code_edit_text quizfun", "tap submit_button", "wait 500");
        assertTrue(screen, screen.contains("Code accepted"));
        // After the accepted code, the local coin count must equal the server's and must be higher
        // than before.
        assertEquals(serverUser(me).getJSONObject("coins").getLong("n_coins"), me().getCoins().nCoins);
        assertTrue(me().getCoins().nCoins > coins);
        assertTrue(new DatabaseHandler(device.activity()).getSettings().isPromoCodeEnabled());
    }

    @Test
    public void helpPageUrlCarriesThePlayersData() throws Exception {
        openSettings("Anna");
        run("tap Help");
        assertTrue(device.activity() instanceof HelpActivity);
        // The expected URL is the base URL string followed by the player's name and id, the
        // URL-encoded device model and the SDK level, in this order.
        assertEquals(device.activity().getString(R.string.url_basic) + "/help?app=1&username=Anna&userid=" + me().getId()
                + "&device=" + URLEncoder.encode(Build.MODEL, "utf-8") + "&osv=" + Build.VERSION.SDK_INT, loadedUrl());
    }

    @Test
    public void creditsShowTheSettingsInfoAndTheFooterOpensTheTerms() {
        openSettings("Anna");
        String screen = run("tap Credits");
        assertTrue(screen, device.activity() instanceof CreditsActivity);
        String credits = ((TextView) device.activity().findViewById(R.id.creditText)).getText().toString();
        // The credits text must be filled in: it starts with the title, has the closing line and
        // keeps no unreplaced $CREDITS$ placeholder.
        assertTrue(credits, credits.startsWith("Credits") && credits.contains("Thanks for playing!") && !credits.contains("$CREDITS$"));
        // back returns to the settings menu, whose Terms of use row opens the terms page in a
        // WebView.
        run("back", "tap Terms of use");
        assertTrue(device.activity() instanceof EulaActivity);
        assertEquals(device.activity().getString(R.string.terms_url), loadedUrl());
    }
}
