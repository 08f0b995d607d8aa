/*
 * Checks under Robolectric that MainActivity finishes only on a second Back press within a time
 * window. It also checks that events posted on the default EventBus push, pop and replace
 * fragments, and that a stopped activity is unregistered from the bus until it restarts. login and
 * shownFragment come from AppTestBase. The main looper is idled after posting so that queued work
 * runs before the assertions.
 */
package com.privezo.alto;

import android.support.v4.app.Fragment;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import it.syreren.android.smypass.AppTestBase;
import it.syreren.android.smypass.LocalContentFragment;
import it.syreren.android.smypass.MainActivity;
import it.syreren.android.smypass.MainFragment;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Back handling and event navigation of the main screen (job 4). */
public class AltoAppCompatActivityTest extends AppTestBase {

    @Test
    public void secondBackPressExitsOnlyWithinTwoSeconds() {
        MainActivity main = login(USER, PASSWORD);

        // Presses at 0 ms and at 2000 ms both show a toast and keep the activity, so a gap of
        // exactly 2000 ms is outside the window; the third press, 1900 ms after the second,
        // finishes it.
        main.onBackPressed();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2000));
        main.onBackPressed();

        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(main.isFinishing());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1900));
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void busEventsNavigateTheActivity() {
        MainActivity main = login(USER, PASSWORD);
        EventBus bus = EventBus.getDefault();
        Fragment first = new LocalContentFragment(), third = new LocalContentFragment(), gone = new LocalContentFragment();

        // Each push adds one back stack entry whatever its flag, so three pushes give 3.
        bus.post(new AltoAppCompatActivity.PushFragmentEvent(first, "first", false));
        bus.post(new AltoAppCompatActivity.PushFragmentEvent(new LocalContentFragment(), "second", true));
        bus.post(new AltoAppCompatActivity.PushFragmentEvent(third, "third", false));
        shadowOf(getMainLooper()).idle();
        assertSame(third, shownFragment(main));
        assertEquals(3, main.getSupportFragmentManager().getBackStackEntryCount());

        // Popping to the tag "first" keeps that entry and removes the two above it, leaving 1.
        bus.post(new AltoAppCompatActivity.PopFragmentEvent("first"));
        shadowOf(getMainLooper()).idle();
        assertSame(first, shownFragment(main));
        assertEquals(1, main.getSupportFragmentManager().getBackStackEntryCount());

        bus.post(new AltoAppCompatActivity.PushFragmentEvent(new LocalContentFragment(), "again", false));
        // PopToRoot removes every entry, including the one pushed just before, and returns to
        // MainFragment.
        bus.post(new AltoAppCompatActivity.PopToRootEvent());
        shadowOf(getMainLooper()).idle();
        assertTrue(shownFragment(main) instanceof MainFragment);
        assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());

        // GotoFragment replaces the shown fragment without adding a back stack entry, so the count
        // stays 0.
        bus.post(new AltoAppCompatActivity.GotoFragmentEvent(gone, "gone", true));
        shadowOf(getMainLooper()).idle();
        assertSame(gone, shownFragment(main));
        assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void aStoppedActivityIsNotNavigatedUntilItStartsAgain() {
        MainActivity main = login(USER, PASSWORD);
        // A second MainActivity is set up and then paused and stopped, so only the first, started
        // one should react to the post.
        ActivityController<MainActivity> behind = Robolectric.buildActivity(MainActivity.class).setup().pause().stop();
        Fragment pushed = new LocalContentFragment();

        EventBus.getDefault().post(new AltoAppCompatActivity.PushFragmentEvent(pushed, "pushed", false));
        shadowOf(getMainLooper()).idle();

        assertSame(pushed, shownFragment(main));
        assertNull(behind.get().getSupportFragmentManager().findFragmentByTag("pushed"));
        // A stopped activity is unregistered and a restart registers it again, which ties bus
        // registration to start and stop.
        assertFalse(EventBus.getDefault().isRegistered(behind.get()));
        behind.restart();
        assertTrue(EventBus.getDefault().isRegistered(behind.get()));
    }
}
