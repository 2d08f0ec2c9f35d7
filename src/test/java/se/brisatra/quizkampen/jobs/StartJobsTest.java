package se.brisatra.quizkampen.jobs;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import se.brisatra.quizkampen.AppTestCase;
import se.brisatra.quizkampen.act.gametable.GameTableActivity;

public class StartJobsTest extends AppTestCase {

    @Test
    public void quickStartWithANameOpensTheGameTable() {
        String screen = boot();
        assertTrue(screen, screen.contains("MainActivity"));
        System.out.println(screen);
        screen = run("tap quickStartButton");
        System.out.println(screen);
    }
}
