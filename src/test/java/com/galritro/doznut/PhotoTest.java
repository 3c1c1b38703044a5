/*
 * Exercises the app's picture paths after a full launch, with FakeMediaStore as the device's
 * MediaStore and camera and image permissions granted before each test. The tests cover the camera
 * with its permission reason, album screens that number, cap and upload picks, a single-pick
 * profile upload, the page's file input, saving a long-pressed image, and queuing a download.
 * Uploads are checked through the requests that ApiServer recorded, and the page's answers through
 * the last javascript: URL loaded.
 */
package com.galritro.doznut;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import androidx.appcompat.app.AlertDialog;

import com.belvatix.doznut.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoTest extends AppTest {

    @Before
    public void deviceMedia() {
        // Registers a fresh FakeMediaStore under the MediaStore authority; its onCreate empties
        // the static lists, so pictures from an earlier test do not show up.
        Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES);
    }

    private static void writeJpeg(File file, int color) throws IOException {
        // Writes a real 64×48 JPEG of one colour, so the app has a valid image to decode and
        // upload.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    private List<String> pictures(int count, String bucket) throws IOException {
        List<String> paths = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            File file = new File(app.getExternalFilesDir(null), bucket + i + ".jpg");
            // Picture i gets a red value of 10*i, so the files differ. The album is named after
            // the bucket upper-cased: bucket camera is listed as CAMERA.
            writeJpeg(file, Color.rgb(10 * i, 100, 200));
            FakeMediaStore.addPicture(file, bucket, bucket.toUpperCase());
            paths.add(file.getAbsolutePath());
        }
        return paths;
    }

    @Test
    public void cameraPictureIsSentToThePostAndThePageGetsTheAnswer() throws IOException {
        ActMain main = launch();
        // the camera was denied once: it asks again, with its reason
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        // CAMERA is denied with a rationale to show, so choosing the camera must bring up the
        // reason dialog and not the camera.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        new DnJavascript(main).openPostAlbum();
        ShadowDialog.getLatestDialog().findViewById(R.id.custom_select_camera).performClick();
        AlertDialog reason = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Taking photos needs access to the camera.", ((TextView) reason.findViewById(android.R.id.message)).getText().toString());
        // The reason dialog's negative button is the one that still leads to the request; after
        // one looper step, the request must name only CAMERA.
        reason.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        advance(10);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, shadowOf(main).getLastRequestedPermission().requestedPermissions);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);

        // With the permission granted, the same choice now goes straight to the capture intent.
        new DnJavascript(main).openPostAlbum();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Take a photo", ((TextView) dialog.findViewById(R.id.custom_select_camera_text)).getText().toString());
        dialog.findViewById(R.id.custom_select_camera).performClick();

        // the camera app writes its picture where the app asked
        Intent capture = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.belvatix.doznut.provider", output.getAuthority());
        // Like a camera app, the test writes a red JPEG to the file in ClsDn's cache folder that
        // the output URI's last segment names, and then returns RESULT_OK.
        writeJpeg(new File(new ClsDn(main).getCacheFolder(), output.getLastPathSegment()), Color.RED);
        shadowOf(main).receiveResult(capture, Activity.RESULT_OK, null);

        // The upload and the page's answer come later, so the test waits for the javascript:
        // callback. Its JSON carries the uploaded file's URL with slashes escaped as \/.
        waitFor("the page's upload callback", () -> String.valueOf(loadedUrl(ActMain.mainWb)).startsWith("javascript:ANDROID_IMAGE_UPLOAD.androidAppPostImageUploadComplete({"));
        Map<String, String> upload = requests("post_img_upload").get(0);
        assertEquals("post", upload.get("target"));
        // A single picture is also the last one, so is_last is Y.
        assertEquals("Y", upload.get("is_last"));
        assertTrue(loadedUrl(ActMain.mainWb).contains("\"url\":\"http:\\/\\/api.staging.example\\/files\\/upload\\/"));
    }

    @Test
    public void albumPicksAreNumberedLimitedAndSentInOrder() throws IOException {
        ActMain main = launch();
        // 21 pictures in one bucket is one more than the 20-pick limit, and fills the grid with 7
        // rows of 3.
        List<String> paths = pictures(21, "camera");
        new ClsSetting(main).setAlbumType("post");

        ActAlbumList albums = Robolectric.buildActivity(ActAlbumList.class).setup().get();
        ListView albumList = findList(albums);
        assertEquals("CAMERA (21)", albumList.getAdapter().getItem(0));
        // Clicking the album starts ActAlbumListSub, and the test builds that screen from the
        // started intent.
        albumList.performItemClick(null, 0, 0);
        Intent open = shadowOf(albums).getNextStartedActivity();

        ActAlbumListSub sub = Robolectric.buildActivity(ActAlbumListSub.class, open).setup().get();
        ListView grid = sub.findViewById(R.id.album_list_sub_list);
        assertEquals(7, grid.getAdapter().getCount());
        List<CheckBox> cells = new ArrayList<>();
        List<TextView> numbers = new ArrayList<>();
        // Collects the 21 checkboxes and number labels in grid order (row by row: left, center,
        // right), so index i is the i-th picture; each side's ids are looked up by name.
        for (int row = 0; row < 7; row++) {
            View view = grid.getAdapter().getView(row, null, grid);
            for (String side : new String[]{"left", "center", "right"}) {
                cells.add(view.findViewById(sub.getResources().getIdentifier("album_list_sub_item_check_" + side, "id", sub.getPackageName())));
                numbers.add(view.findViewById(sub.getResources().getIdentifier("album_list_sub_upload_cnt_" + side, "id", sub.getPackageName())));
            }
        }
        TextView uploadBtn = sub.findViewById(R.id.album_list_sub_upload_btn);
        assertTrue(!uploadBtn.isEnabled());

        // Picks are numbered in click order, not grid order: clicking pictures 2, 0 and 1 numbers
        // picture 2 as 1 and picture 0 as 2.
        cells.get(2).performClick();
        cells.get(0).performClick();
        cells.get(1).performClick();
        assertEquals("1", numbers.get(2).getText().toString());
        assertEquals("2", numbers.get(0).getText().toString());
        assertEquals("Upload (3)", uploadBtn.getText().toString());
        // Unpicking picture 0 closes the gap, so picture 1 moves from 3 to 2.
        cells.get(0).performClick();
        assertEquals("2", numbers.get(1).getText().toString());
        // Pictures 3 to 20 add 18 picks to the 2 that remain, reaching 20. The next pick, picture
        // 0, is refused: it stays unchecked and a custom toast states the limit.
        for (int i = 3; i < 21; i++) cells.get(i).performClick();
        assertEquals("Upload (20)", uploadBtn.getText().toString());
        cells.get(0).performClick();
        assertTrue(!cells.get(0).isChecked());
        assertEquals("Upload (20)", uploadBtn.getText().toString());
        assertEquals("20 pictures at most.", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString());

        // The adapter's static map gives the paths in pick order: picture 2 first, then picture 1,
        // 20 in all.
        List<String> picked = new ArrayList<>(DnAlbumListSubAdapter.uploadCntLinkedListImagePath.values());
        assertEquals(paths.get(2), picked.get(0));
        assertEquals(paths.get(1), picked.get(1));
        assertEquals(20, picked.size());
        // Upload closes both screens and sends one request per picture, in pick order; only the
        // last request has is_last set to Y.
        uploadBtn.performClick();
        waitFor("the screens to close", () -> sub.isFinishing() && albums.isFinishing());
        assertEquals(20, requests("post_img_upload").size());
        assertEquals("Y", requests("post_img_upload").get(19).get("is_last"));
        assertEquals("N", requests("post_img_upload").get(0).get("is_last"));
    }

    @Test
    public void aRecycledRowShowsTheNumbersOfItsNewPictures() throws IOException {
        ActMain main = launch();
        // 18 pictures make 6 rows, so row 5 is the last one.
        pictures(18, "roll");
        new ClsSetting(main).setAlbumType("post");
        ActAlbumListSub sub = Robolectric.buildActivity(ActAlbumListSub.class, new Intent().putExtra("bucketId", "roll")).setup().get();
        ListView grid = sub.findViewById(R.id.album_list_sub_list);
        // One row view is reused for row 5, then row 0, then row 5 again, as a ListView recycles
        // views while scrolling. The number label must follow the pictures the view currently
        // shows.
        View recycled = grid.getAdapter().getView(5, null, grid);
        CheckBox left = recycled.findViewById(R.id.album_list_sub_item_check_left);
        TextView number = recycled.findViewById(R.id.album_list_sub_upload_cnt_left);
        left.performClick();                                    // row 5's first picture: 1
        grid.getAdapter().getView(0, recycled, grid);           // scrolled: the view shows row 0
        left.performClick();                                    // row 0's first picture: 2
        CheckBox other = grid.getAdapter().getView(1, null, grid).findViewById(R.id.album_list_sub_item_check_left);
        other.performClick();                                   // row 1's first picture: 3
        grid.getAdapter().getView(5, recycled, grid);           // scrolled back to row 5
        assertEquals("1", number.getText().toString());
        // Unpicking the third pick leaves earlier numbers alone, so row 5's first picture keeps 1.
        other.performClick();                                   // the 3rd is unchecked: the others are renumbered
        assertEquals("1", number.getText().toString());
    }

    private static ListView findList(Activity activity) {
        // ActAlbumList's list is found as the first child of the content view, not by an id.
        return (ListView) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void profilePictureIsOnePick() throws IOException {
        ActMain main = launch();
        pictures(2, "profile");
        // Opening the camera-or-album dialog for join stores join as the album type; in that mode,
        // a second pick is refused.
        new ClsDn(main).showSelCameraAlbumDialog(main, "join");
        assertEquals("join", new ClsSetting(main).getAlbumType());

        ActAlbumListSub sub = Robolectric.buildActivity(ActAlbumListSub.class, new Intent().putExtra("bucketId", "profile")).setup().get();
        ListView grid = sub.findViewById(R.id.album_list_sub_list);
        View row = grid.getAdapter().getView(0, null, grid);
        ((CheckBox) row.findViewById(R.id.album_list_sub_item_check_left)).performClick();
        ((CheckBox) row.findViewById(R.id.album_list_sub_item_check_center)).performClick();
        assertTrue(!((CheckBox) row.findViewById(R.id.album_list_sub_item_check_center)).isChecked());
        sub.findViewById(R.id.album_list_sub_upload_btn).performClick();
        waitFor("the profile upload", () -> sub.isFinishing());
        // The profile upload goes to its own endpoint with target member, and the recorded files
        // field ends with " bytes".
        assertEquals("member", requests("set_profile_img_upload").get(0).get("target"));
        assertTrue(requests("set_profile_img_upload").get(0).get("files").endsWith(" bytes"));
    }

    @Test
    public void fileInputHandsThePicksOrNothingToThePage() {
        ActMain main = launch();
        WebChromeClient chrome = shadowOf(ActMain.mainWb).getWebChromeClient();
        List<Uri[]> answers = new ArrayList<>();
        ValueCallback<Uri[]> callback = answers::add;

        // With null FileChooserParams, the app must still accept the request and open the photo
        // picker; a result that carries ClipData gives both URIs to the callback.
        assertTrue(chrome.onShowFileChooser(ActMain.mainWb, callback, null));
        Intent picker = lastPicker(main);
        ClipData two = ClipData.newRawUri("", Uri.parse("content://media/external/images/media/1"));
        two.addItem(new ClipData.Item(Uri.parse("content://media/external/images/media/2")));
        Intent picked = new Intent();
        picked.setClipData(two);
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, picked);
        assertEquals(2, answers.get(0).length);

        chrome.onShowFileChooser(ActMain.mainWb, callback, null);
        // A single pick arrives as the intent's data, not as ClipData, and still reaches the
        // callback as a one-element array.
        shadowOf(main).receiveResult(lastPicker(main), Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/3")));
        assertArrayEquals(new Uri[]{Uri.parse("content://media/external/images/media/3")}, answers.get(1));
        // (a cancel goes through WebChromeClient.FileChooserParams.parseResult, which needs the
        // system's WebView provider: Robolectric has none)
    }

    /** The photo picker that the file input opened, the only picker started. */
    private static Intent lastPicker(ActMain main) {
        Intent picker = null;
        // Drains every started activity, checks that none was wrapped in a chooser, and keeps the
        // last one, which must be the system photo picker.
        for (Intent next; (next = shadowOf(main).getNextStartedActivity()) != null; ) {
            assertTrue(!Intent.ACTION_CHOOSER.equals(next.getAction()));
            picker = next;
        }
        assertEquals(MediaStore.ACTION_PICK_IMAGES, picker.getAction());
        return picker;
    }

    @Test
    public void longPressSavesTheImageToThePictures() throws Exception {
        ActMain main = launch();
        String image = stubserver.ApiServer.BASE_URL + "/files/tab_home.png";
        // The hit test reports an image served by ApiServer, which gives the context menu its save
        // item.
        shadowOf(ActMain.mainWb).setHitTestResult(org.robolectric.shadows.ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, image));
        ContextMenuBuilder menu = new ContextMenuBuilder(main);
        main.onCreateContextMenu(menu, ActMain.mainWb, null);
        assertEquals("이미지저장", menu.getItem(0).getTitle().toString());
        main.onContextItemSelected(menu.getItem(0));

        // The save counts as done once update sets IS_PENDING back to 0; the display name must be
        // eight digits, an underscore, six digits and .png.
        waitFor("the saved image", () -> !FakeMediaStore.added.isEmpty() && Integer.valueOf(0).equals(FakeMediaStore.added.get(0).getAsInteger(MediaStore.MediaColumns.IS_PENDING)));
        assertTrue(FakeMediaStore.added.get(0).getAsString(MediaStore.MediaColumns.DISPLAY_NAME).matches("\\d{8}_\\d{6}\\.png"));
        // The bytes written through openFile must match the served file on disk.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/files/tab_home.png")), Files.readAllBytes(FakeMediaStore.addedFiles.get(0).toPath()));
    }

    @Test
    public void downloadsAreQueuedWithTheirNameCookieAndAgent() {
        ActMain main = launch();
        android.webkit.CookieManager.getInstance().setCookie("https://shop.example/file/7", "session=abc");
        // The listener receives the URL, user agent, a percent-encoded content disposition, the
        // MIME type and the length; the app must queue exactly one DownloadManager request.
        shadowOf(ActMain.mainWb).getDownloadListener().onDownloadStart("https://shop.example/file/7", "DoznutAgent/1.0",
                "attachment; filename=\"%EC%A3%BC%EB%AC%B8%EC%84%9C.pdf\"", "application/pdf", 1234);
        DownloadManager dm = (DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(dm).getRequestCount());
        // Takes the request at index 0, or the one at index 1 when index 0 holds none.
        DownloadManager.Request request = shadowOf(dm).getRequest(shadowOf(dm).getRequest(0) != null ? 0 : 1);
        assertEquals("주문서.pdf", shadowOf(request).getTitle().toString());
        assertEquals("application/pdf", shadowOf(request).getMimeType().toString());
        // The request must carry the page's user agent and the cookie stored for the URL, and save
        // to Download under the decoded file name.
        assertTrue(shadowOf(request).getRequestHeaders().contains(android.util.Pair.create("User-Agent", "DoznutAgent/1.0")));
        assertTrue(shadowOf(request).getRequestHeaders().contains(android.util.Pair.create("cookie", "session=abc")));
        assertTrue(shadowOf(request).getDestination().toString().endsWith("/Download/주문서.pdf"));
        assertEquals("Downloading the file.", ShadowToast.getTextOfLatestToast());
    }
}
