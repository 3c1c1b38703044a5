/*
 * Shows one album's photos three to a row and uploads the chosen ones. onCreate takes the bucket
 * id and name from the intent, queries that bucket's images newest first, and packs them into
 * DnAlbumListSubData rows for DnAlbumListSubAdapter. The upload button reads the chosen paths from
 * the adapter's static map. Depending on the stored AlbumType, it then sends either the first path
 * as a profile image or all paths as post images through ClsDnApi.
 */
package com.galritro.doznut;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.belvatix.doznut.R;

import java.util.ArrayList;

/**
 * 한 앨범의 사진 ( 한 줄에 3장, DnAlbumListSubAdapter ) : 고른 순서대로 업로드
 * - AlbumType "join" : 프로필 사진 1장 ( set_profile_img_upload.cm ), 그 외 : 게시물 사진 ( post_img_upload.cm )
 */
public class ActAlbumListSub extends AppCompatActivity {
    static ActAlbumListSub albumListSubAct;

    private TextView uploadBtn;
    private ClsLang lang;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_album_list_sub);
        albumListSubAct = this;
        lang = new ClsLang(this);

        ((TextView) findViewById(R.id.album_list_sub_title)).setText(getIntent().getStringExtra("bucketName"));
        uploadBtn = findViewById(R.id.album_list_sub_upload_btn);
        uploadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The list follows the value order of the adapter's map. In the "join" case only
                // element 0 is sent, and updateUploadCnt keeps the button disabled while the count
                // is zero.
                ArrayList<String> imgList = new ArrayList<>(DnAlbumListSubAdapter.uploadCntLinkedListImagePath.values());
                ClsDnApi dnApi = new ClsDnApi(ActAlbumListSub.this);
                if ("join".contentEquals(new ClsSetting(ActAlbumListSub.this).getAlbumType())) {
                    dnApi.setProfileImgeUpload(imgList.get(0));
                } else {
                    dnApi.postImgeMultUpload(imgList);
                }
                // Disabled right after sending, so another tap cannot start a second upload.
                uploadBtn.setEnabled(false);
            }
        });
        // Sets the label to a count of zero and disables the button until a photo is chosen.
        updateUploadCnt(0);

        ArrayList<DnAlbumListSubData> rows = new ArrayList<>();
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA},
                MediaStore.Images.Media.BUCKET_ID + " = ?", new String[]{getIntent().getStringExtra("bucketId")},
                MediaStore.Images.Media.DATE_ADDED + " DESC");
        if (cursor != null) {
            // Each pass advances the cursor up to three times and fills the slots left to right;
            // unused slots stay "". With 7 photos the rows hold 3, 3 and 1 photos.
            while (!cursor.isAfterLast()) {
                String[] ids = {"", "", ""};
                String[] paths = {"", "", ""};
                for (int i = 0; i < 3 && cursor.moveToNext(); i++) {
                    ids[i] = cursor.getString(0);
                    paths[i] = cursor.getString(1);
                }
                // A pass that reads nothing leaves ids[0] empty and is dropped. With 6 photos, the
                // third pass hits the end at once and adds no row.
                if (!"".contentEquals(ids[0])) rows.add(new DnAlbumListSubData(ids, paths));
            }
            cursor.close();
        }

        ((ListView) findViewById(R.id.album_list_sub_list)).setAdapter(new DnAlbumListSubAdapter(this, rows));
    }

    /**
     * 고른 사진 수 표시
     */
    public void updateUploadCnt(int cnt) {
        // Uses the language pack's "upload" text and falls back to the Korean label when the pack
        // has none; a count of 2 then shows "업로드 (2)".
        String upload = lang.getLang("upload");
        uploadBtn.setText(((!"".contentEquals(upload)) ? upload : "업로드") + " (" + cnt + ")");
        uploadBtn.setEnabled(cnt > 0);
    }
}
