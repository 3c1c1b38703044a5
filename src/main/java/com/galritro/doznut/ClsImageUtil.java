/*
 * Prepares images for upload by decoding them at reduced size and writing JPEG copies. Both decode
 * paths first read only the image bounds, then let sampleSize pick a power-of-two step that brings
 * the longer side to MAX_SIZE or less, and only then decode the pixels. copyImg chains this with
 * saveBitmapToImg and falls back to the source path on failure.
 */
package com.galritro.doznut;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 업로드용 이미지 처리 ( 촬영 결과 축소, 파일 저장, 캐시 폴더로 복사 )
 */
public class ClsImageUtil {
    private static final int MAX_SIZE = 1280; // 긴 변 최대 px

    private Context con;
    private ClsDn dn;

    public ClsImageUtil(Context con) {
        this.con = con;
        this.dn = new ClsDn(con);
    }

    /**
     * @return 긴 변이 MAX_SIZE 이하로 줄인 Bitmap, 읽을 수 없으면 null
     */
    public Bitmap resizeImg(Uri uri) {
        // The stream is opened twice because the bounds-only pass consumes it. Any I/O or runtime
        // failure yields null, and a returned bitmap belongs to the caller.
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            InputStream in = con.getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(in, null, options);
            in.close();

            options.inSampleSize = sampleSize(options);
            options.inJustDecodeBounds = false;
            in = con.getContentResolver().openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            in.close();
            return bitmap;
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * @return 저장한 jpg 파일 경로, 실패하면 ""
     */
    public String saveBitmapToImg(Bitmap bitmap, String folder) {
        // Files are named with a millisecond timestamp, so two saves within the same second still
        // get different names.
        File file = new File(folder, "dn_" + dn.getDate("yyyyMMdd_HHmmss_SSS") + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Writes at JPEG quality 90; if the file cannot be opened or written, "" is returned
            // instead of a path.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
        return file.getAbsolutePath();
    }

    /**
     * 이미지를 줄여서 folder 에 jpg 로 다시 저장한다. 읽을 수 없으면 원래 경로를 돌려준다.
     */
    public String copyImg(String path, String folder) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = sampleSize(options);
        options.inJustDecodeBounds = false;

        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        // decodeFile gives null for an unreadable file, and the source path is then returned
        // unchanged.
        if (bitmap == null) return path;

        String copyPath = saveBitmapToImg(bitmap, folder);
        // Recycled once written, since this method created the bitmap and nothing else holds it.
        recycle(bitmap);
        return "".contentEquals(copyPath) ? path : copyPath;
    }

    private int sampleSize(BitmapFactory.Options options) {
        // The step doubles until the longer side fits. A 4000x3000 image gives 4000, 2000, then
        // 1000, so the result is 4 and the decode comes out near 1000x750. If the bounds could not
        // be read, both sides are -1 and the result stays 1.
        int sampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / sampleSize > MAX_SIZE) sampleSize *= 2;
        return sampleSize;
    }

    public static void recycle(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
    }
}
