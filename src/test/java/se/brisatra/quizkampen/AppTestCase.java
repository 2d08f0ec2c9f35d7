package se.brisatra.quizkampen;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import se.brisatra.quizkampen.device.Device;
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

    /** Starts the app from its launcher; returns the screen. */
    protected String boot() {
        return device.boot();
    }

    /** Runs the commands in order; returns the screen after the last one. */
    protected String run(String... commands) {
        String screen = "";
        for (String c : commands) screen = device.exec(c);
        return screen;
    }
}
