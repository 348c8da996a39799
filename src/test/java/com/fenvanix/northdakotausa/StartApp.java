/*
 * Makes no assertions: it sets up HomeActivity, makes it visible, and prints the app name followed
 * by each list entry's toString, one per line, to standard output.
 */
package com.fenvanix.northdakotausa;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the app's home screen in Robolectric, the host, and prints what it shows. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().visible().get();
        ListView list = home.getListView();
        System.out.println("Home screen of " + home.getString(R.string.app_name) + ":");
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            System.out.println("  " + list.getAdapter().getItem(i));
        }
    }
}
