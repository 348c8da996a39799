/*
 * The titles array fills the list, and a parallel array of class names picks the activity to open.
 * Entry n of one must match entry n of the other.
 */
package com.fenvanix.northdakotausa;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The home screen: lists the stations by title and opens the one tapped. */
public class HomeActivity extends ListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setListAdapter(new ArrayAdapter<CharSequence>(this, android.R.layout.simple_list_item_1,
                getResources().getTextArray(R.array.home_station_titles)));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        // The class name is looked up at click time and launched by name within this app's
        // package.
        startActivity(new Intent().setClassName(this, getResources().getStringArray(R.array.home_station_classes)[position]));
    }
}
