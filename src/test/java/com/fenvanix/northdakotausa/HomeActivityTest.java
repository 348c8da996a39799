/*
 * Checks through Robolectric that the home screen lists sixteen stations, the last one shown as
 * "Radio 110035", and that clicking a row starts the station screen that row names.
 */
package com.fenvanix.northdakotausa;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Test
    public void listsTheSixteenStationsAndStartsTheTappedOne() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView list = home.getListView();
        assertEquals(16, list.getAdapter().getCount());
        assertEquals("Radio 110035", list.getAdapter().getItem(15).toString());

        // Row 3 must start Radio110023, and row 15 reads "Radio 110035", so row i opens station 20
        // + i.
        shadowOf(list).performItemClick(3);
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals("com.fenvanix.northdakotausa.Radio110023", started.getComponent().getClassName());
    }
}
