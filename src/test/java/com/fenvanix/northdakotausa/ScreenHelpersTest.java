package com.fenvanix.northdakotausa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.graphics.Color;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import static org.robolectric.Shadows.shadowOf;

/** What the station screens expect of the small helpers they share. */
@RunWith(RobolectricTestRunner.class)
public class ScreenHelpersTest {

    @Test
    public void themeUtilsGivesTheToolbarThemesLightControlColour() {
        Context screen = Robolectric.buildActivity(HomeActivity.class).setup().get();
        int theme = ThemeUtils.resolveAttr(screen, R.attr.toolbar_theme);
        assertNotEquals(0, theme);
        int colour = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(screen, theme));
        assertEquals(Color.WHITE, colour | 0xFF000000);
    }

    @Test
    public void appUtilsGivesTheAppName() {
        Context context = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertEquals("North Dakota USA Radio", AppUtils.getAppName(context, AppUtils.getAppNameRes(context)));
        assertEquals("North Dakota USA Radio", AppUtils.getAppName(context, -1));
    }

    @Test
    public void timeFormatShowsMinutesSecondsAndHours() {
        assertEquals("0:00", TimeFormat.format(-1));
        assertEquals("1:05", TimeFormat.format(65_999));
        assertEquals("1:01:01", TimeFormat.format(3_661_000));
    }

    @Test
    public void blinkTimerTicksUntilStopped() {
        AtomicInteger ticks = new AtomicInteger();
        BlinkTimer timer = new BlinkTimer(ticks::incrementAndGet);
        timer.start();
        timer.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(2, ticks.get());
        timer.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(2, ticks.get());
    }
}
