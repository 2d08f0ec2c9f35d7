package se.brisatra.quizkampen.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;


import se.brisatra.quizkampen.AppTestCase;
import se.brisatra.quizkampen.act.login.ChooseUserNameActivity;
import se.brisatra.quizkampen.act.login.CreateUserActivity;
import se.brisatra.quizkampen.act.login.LogOutReceiver;
import se.brisatra.quizkampen.act.login.LoginActivity;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.models.User;

public class AccountJobsTest extends AppTestCase {

    private static final String GAME_TABLE_ALONE = "== activity act.gametable.GameTableActivity\n";

    /** Log in: enabled once both fields hold text; a wrong password shows the server's popup and stays. */
    @Test
    public void logInWithNameAndPassword() {
        boot();
        run("tap createAccountButton", "type usernameEditText Carl", "type passwordEditText secret", "tap createAccountImageButton");
        reinstall();

        run("tap loginButton", "type usernameEditText Carl");
        assertFalse(device.activity().findViewById(R.id.loginImageButton).isEnabled());
        String screen = run("type passwordEditText wrong", "tap loginImageButton");
        assertTrue(screen, screen.contains("The password is wrong."));
        assertTrue(device.activity() instanceof LoginActivity);

        screen = run("tap OK", "type passwordEditText secret", "tap loginImageButton");
        assertTrue(screen, screen.contains(GAME_TABLE_ALONE) && screen.contains("\"Carl\""));
    }

    /** Forgot password: disabled while empty; sends the lower-cased email and shows the server's popup. */
    @Test
    public void forgotPasswordSendsTheLowerCasedEmail() {
        boot();
        String screen = run("tap loginButton", "tap forgotPasswordImageButton");
        assertTrue(screen, screen.contains("resetPasswordButton AppCompatButton \"Reset password\" [disabled]"));

        screen = run("type emailEditText Nobody@Example.COM", "tap resetPasswordButton");
        assertTrue(screen, screen.contains("No player has the email address nobody@example.com."));
    }

    /** Create account: a taken name shows the server's popup and stays; a free one creates the account. */
    @Test
    public void createAccountWithNameEmailAndPassword() {
        boot();
        String screen = run("tap createAccountButton", "type usernameEditText Gustav", "type emailEditText Dora@Example.COM",
                "type passwordEditText secret", "tap createAccountImageButton");
        assertTrue(screen, screen.contains("The name Gustav is already taken."));
        assertTrue(device.activity() instanceof CreateUserActivity);

        screen = run("tap OK", "type usernameEditText Dora", "tap createAccountImageButton");
        assertTrue(screen, screen.contains(GAME_TABLE_ALONE));
        User me = currentUser();
        assertEquals("Dora", me.getName());
        assertEquals("dora@example.com", me.getEmail());
    }

    /** Facebook: an unknown id chooses a name and gets an account with that id; later it logs straight in. */
    @Test
    public void facebookSignInCreatesThenLogsInThePlayer() throws Exception {
        boot();
        String screen = run("tap facebookButton", "wait 1000");
        assertTrue(screen, device.activity() instanceof ChooseUserNameActivity);
        Intent extras = device.activity().getIntent();
        String facebookId = extras.getStringExtra(ChooseUserNameActivity.KEY_FACEBOOK_ID);
        assertNotNull(facebookId);

        run("type usernameEditText \"   \"");
        assertFalse(device.activity().findViewById(R.id.resetPasswordButton).isEnabled()); // spaces alone are no name
        screen = run("type usernameEditText Fiona", "tap resetPasswordButton");
        assertTrue(screen, screen.contains(GAME_TABLE_ALONE));
        assertEquals(facebookId, currentUser().getFacebookId());
        // the account the server made holds the signed-in Facebook id and email
        JSONObject account = api(new String[] {QkSettingsHelper.getAuthCookie(device.activity()).getValue()}, "games/active").getJSONObject("user");
        assertEquals("Fiona", account.getString("name"));
        assertEquals(facebookId, account.getString("facebook_id"));
        assertEquals(extras.getStringExtra(ChooseUserNameActivity.KEY_EMAIL), account.getString("email"));

        reinstall();
        screen = run("tap facebookButton", "wait 1000");
        assertTrue(screen, screen.contains(GAME_TABLE_ALONE) && screen.contains("\"Fiona\""));
    }

    /** The log-out receiver: the app family's log-out broadcast leaves a premium app's data in place. */
    @Test
    public void logOutBroadcastKeepsThePremiumAppsData() {
        boot();
        run("tap quickStartButton", "type usernameEditText Anna", "key usernameEditText done");
        Context app = RuntimeEnvironment.getApplication();

        app.sendBroadcast(new Intent("se.brisatra.quizkampen.base.ACTION_LOG_OUT")
                .putExtra(LogOutReceiver.EXTRA_PACKAGE_BASENAME, QkSettingsHelper.getPackageBasename(app)));
        shadowOf(Looper.getMainLooper()).idle();
        newProcess(); // reads the database's file again

        assertNotNull(new DatabaseHandler(app).getSettings());
    }


    /** Closes the app and deletes its database, as on a new phone; returns the start screen. */
    private String reinstall() {
        run("back");
        newProcess();
        RuntimeEnvironment.getApplication().deleteDatabase("quizkampen");
        return run("launch");
    }

    private User currentUser() {
        DatabaseHandler db = new DatabaseHandler(device.activity());
        return db.getUser(db.getSettings().getCurrentUserID());
    }
}
