/*
 * Lists every entry in the MediaStore external audio table, sorted by title, with the title above
 * the file path. A tap opens the cutter for that entry and passes its path, title, album, artist
 * and duration as string extras. The cursor stays open for the life of the screen because the
 * adapter and the tap handler both read it, and onDestroy closes it.
 */
package com.pribezo.videoMp3Converter;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

/**
 * Lists the device's audio files; a tap opens AudioCuterActivity on the chosen file.
 */
public class SelectAudioActivity extends AppCompatActivity {
    private Cursor cursor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_audio);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getResources().getString(R.string.select_audio));
        setSupportActionBar(toolbar);

        // A null selection returns all rows. _ID is in the projection because CursorAdapter needs
        // an _id column.
        cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{
                MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.DURATION},
                null, null, MediaStore.Audio.Media.TITLE);
        ListView list = findViewById(R.id.audio_list);
        // Flag 0 turns off the adapter's automatic requery and its content observer.
        list.setAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, cursor,
                new String[]{MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DATA},
                new int[]{android.R.id.text1, android.R.id.text2}, 0));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Moving the cursor to the tapped row lets column read that row's values.
                cursor.moveToPosition(position);
                Intent intent = new Intent(SelectAudioActivity.this, AudioCuterActivity.class);
                intent.putExtra("filepath", column(MediaStore.Audio.Media.DATA));
                intent.putExtra("filetitle", column(MediaStore.Audio.Media.TITLE));
                intent.putExtra("filealbum", column(MediaStore.Audio.Media.ALBUM));
                intent.putExtra("fileartist", column(MediaStore.Audio.Media.ARTIST));
                intent.putExtra("fileduration", column(MediaStore.Audio.Media.DURATION));
                startActivity(intent);
                // Finishing takes the list off the back stack once the cutter opens.
                finish();
            }
        });
    }

    private String column(String name) {
        String value = cursor.getString(cursor.getColumnIndexOrThrow(name));
        // A missing value becomes an empty string, so the cutter gets no null extra.
        return value == null ? "" : value;
    }

    @Override
    protected void onDestroy() {
        if (cursor != null) {
            cursor.close();
        }
        super.onDestroy();
    }
}
