package nortabex.lifecap;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startsWithTheServiceBoundAndShowsThreePages() {
        AppHost host = AppHost.start(true);
        String screen = host.screen();
        System.out.println(screen);
        assertTrue(host.binder.hasSession());
        assertTrue(screen, screen.contains("\"Records\"") && screen.contains("\"Recorder\"") && screen.contains("\"Cache\""));
        assertTrue(screen, screen.contains("#record_button \"Record\""));
        assertEquals(View.GONE, host.main.get().findViewById(R.id.no_storage).getVisibility());
    }

    @Test
    public void withoutStorageShowsTheNoStorageText() {
        AppHost host = AppHost.start(false);
        String screen = host.screen();
        assertTrue(screen, screen.contains("#no_storage \"External storage is not available\""));
        assertTrue(screen, !screen.contains("#pager"));
    }
}
