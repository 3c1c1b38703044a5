/*
 * Lists the device's photo albums with their photo counts and opens ActAlbumListSub for the tapped
 * one. A single MediaStore query returns each image's bucket id and name, newest first. The loop
 * folds these rows into one map entry per bucket. Two parallel lists built from that map feed both
 * the ListView and the click handler, so a row position indexes both.
 */
package com.galritro.doznut;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 기기의 사진 앨범 ( MediaStore bucket ) 목록 : 앨범을 고르면 ActAlbumListSub
 */
public class ActAlbumList extends AppCompatActivity {
    /**
     * Holds the most recently created instance; it is assigned at the start of onCreate.
     */
    static Activity albumListAct;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        albumListAct = this;

        // bucket id -> { 앨범 이름, 사진 수 }
        final LinkedHashMap<String, String[]> albums = new LinkedHashMap<>();
        // The map keeps insertion order and the rows arrive newest first, so albums appear in the
        // order of their newest photo.
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME},
                null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String[] album = albums.get(cursor.getString(0));
                // The count is kept as a string and reparsed on every row, so a bucket seen three
                // times goes "1", "2", then "3".
                if (album == null) albums.put(cursor.getString(0), new String[]{cursor.getString(1), "1"});
                else album[1] = String.valueOf(Integer.parseInt(album[1]) + 1);
            }
            cursor.close();
        }

        // Both lists are filled in the same loop, so index i of one matches index i of the other;
        // for example, "Camera (42)" at position 0 opens bucketIds.get(0).
        final ArrayList<String> bucketIds = new ArrayList<>();
        ArrayList<String> names = new ArrayList<>();
        for (Map.Entry<String, String[]> album : albums.entrySet()) {
            bucketIds.add(album.getKey());
            names.add(album.getValue()[0] + " (" + album.getValue()[1] + ")");
        }

        ListView list = new ListView(this);
        list.setBackgroundColor(Color.WHITE);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(ActAlbumList.this, ActAlbumListSub.class);
                intent.putExtra("bucketId", bucketIds.get(position));
                // Sends the bare album name, without the count suffix, as the next screen's title.
                intent.putExtra("bucketName", albums.get(bucketIds.get(position))[0]);
                startActivity(intent);
            }
        });
        setContentView(list);
    }
}
