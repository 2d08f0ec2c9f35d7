package se.brisatra.quizkampen;

import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicInteger;

import se.brisatra.quizkampen.connection.client.QkGaeApiClient;
import se.brisatra.quizkampen.connection.common.QkRefreshGametableHelper;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.device.Device;
import se.brisatra.quizkampen.helpers.PromoDialogHelper;
import se.brisatra.quizkampen.helpers.billing.IabHelper;
import se.brisatra.quizkampen.models.SQLiteModel;
import se.brisatra.quizkampen.views.tutorial.TutorialSeenStore;
import se.brisatra.stubserver.StubGameServer;

/**
 * Base of the job tests: the stand-in game server in its seeded state and the device stand-in,
 * through which a test starts the app from its launcher and types the commands a person would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestCase {

    protected Device.Console device;

    @Before
    public void resetServerAndDevice() throws Exception {
        StubGameServer.start();
        StubGameServer.reset();
        device = new Device.Console();
    }

    /**
     * A new process: the app's process-wide database connection and API client are static, so they
     * would otherwise still point at the previous test's (or the previous install's) files.
     */
    @Before
    public void newProcess() {
        Stack<Pair<String, SQLiteDatabase>> open = ReflectionHelpers.getStaticField(DatabaseHandler.class, "DB_STACK");
        while (!open.isEmpty()) open.pop().second.close();
        ReflectionHelpers.<AtomicInteger>getStaticField(DatabaseHandler.class, "READ_QUEUE").set(0);
        ReflectionHelpers.<AtomicInteger>getStaticField(DatabaseHandler.class, "WRITE_QUEUE").set(0);
        QkGaeApiClient.resetClient(RuntimeEnvironment.getApplication());
        ReflectionHelpers.setStaticField(QkRefreshGametableHelper.class, "refreshHandler", null);
        ReflectionHelpers.setStaticField(PromoDialogHelper.class, "INSTANCE", null);
        ReflectionHelpers.setStaticField(IabHelper.class, "sCompleteNextPurchase", false); // a test's unused purchase
        SQLiteModel.SQLiteHelper models = ReflectionHelpers.getStaticField(SQLiteModel.SQLiteHelper.class, "sInstance");
        if (models != null) models.close();
        ReflectionHelpers.setStaticField(SQLiteModel.SQLiteHelper.class, "sInstance", null); // the quizzes' own database
    }

    /**
     * The first-use tutorials of a quick start (the game table's 20 and 23, the new-game screen's 21)
     * seen: the tests of other jobs start past them, the tutorial test clears them.
     */
    @Before
    public void pastTheQuickStartTutorials() {
        for (int id : new int[] {20, 21, 23}) TutorialSeenStore.setTutorialSeen(RuntimeEnvironment.getApplication(), id);
    }

    /** Starts the app from its launcher; returns the screen. */
    protected String boot() {
        return device.boot();
    }

    /** Runs the commands in order; returns the screen after the last one. A command the device refuses fails the test. */
    protected String run(String... commands) {
        String screen = "";
        for (String c : commands) {
            screen = device.exec(c);
            if (screen.startsWith("error: ") || screen.startsWith("app error: ")) fail("> " + c + "\n" + screen + device.exec("screen"));
        }
        return screen;
    }

    /** A form POST to the stand-in server as another phone would send it, with its session cookie (or none); it answered 200. */
    protected static HttpURLConnection post(String path, String form, String cookie) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://" + StubGameServer.HOST + ":" + StubGameServer.PORT + "/" + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        if (cookie != null) c.setRequestProperty("Cookie", cookie);
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
        return c;
    }

    /** A call to the stand-in server as the player whose session cookie is in player[0] (set by sign-in). */
    protected static JSONObject api(String[] player, String path, String... keysAndValues) throws Exception {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(keysAndValues[i]).append('=').append(URLEncoder.encode(keysAndValues[i + 1], "UTF-8"));
        }
        HttpURLConnection c = post(path, form.toString(), player[0] == null ? null : "auth=" + player[0]);
        String cookie = c.getHeaderField("Set-Cookie");
        if (cookie != null) player[0] = cookie.replaceAll("^auth=([^;]*).*$", "$1");
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            byte[] b = new byte[8192];
            for (int n; (n = in.read(b)) > 0; ) body.write(b, 0, n);
        }
        return new JSONObject(body.toString("UTF-8"));
    }
}
