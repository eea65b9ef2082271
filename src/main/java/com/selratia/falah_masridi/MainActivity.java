/*
 * Builds the start screen from R.array.audio_screens, whose entries are fully qualified class
 * names. Each row's title is the string resource named after the class's simple name plus
 * "_activity_title". Tapping a row starts that class.
 */
package com.selratia.falah_masridi;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The start screen, and the audio screens' parent (R.array.activity_000_classes): lists the audio
 * screens of R.array.audio_screens by their AudioNNNNNN_activity_title and opens the one tapped.
 */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    /**
     * Kept so a tapped row's position maps back to its class name, since rows and array entries
     * share indexes.
     */
    private String[] screens;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        screens = getResources().getStringArray(R.array.audio_screens);
        String[] titles = new String[screens.length];
        for (int i = 0; i < screens.length; i++) {
            // For example, "com.selratia.falah_masridi.Audio000001" gives "Audio000001"; a name
            // without a dot stays whole, because lastIndexOf returns -1.
            String name = screens[i].substring(screens[i].lastIndexOf('.') + 1);
            // getIdentifier returns 0 when no such string exists, and getString then throws, so
            // every listed screen needs its title string.
            titles[i] = getString(getResources().getIdentifier(name + "_activity_title", "string", getPackageName()));
        }
        ListView list = new ListView(this);
        list.setId(R.id.screen_list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        startActivity(new Intent().setClassName(this, screens[position]));
    }
}
