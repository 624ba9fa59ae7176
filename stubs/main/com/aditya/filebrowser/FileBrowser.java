/*
 * Stand-in for the file browser library (com.aditya.filebrowser), which no registry serves: an
 * Activity that lists the files of the folder given in the INITIAL_DIRECTORY extra.
 */
package com.aditya.filebrowser;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.Arrays;

public class FileBrowser extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        File directory = new File(getIntent().getStringExtra("INITIAL_DIRECTORY"));
        setTitle(directory.getName());
        String[] names = directory.list();
        names = names == null ? new String[0] : names;
        Arrays.sort(names);
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        setContentView(list);
    }
}
