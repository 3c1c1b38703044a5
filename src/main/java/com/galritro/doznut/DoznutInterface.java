package com.galritro.doznut;

import android.graphics.Bitmap;

/**
 * ClsDn.NetworkImageBitmapReturn 이 받아온 이미지를 넘기는 대상 ( Include_Tabbar )
 */
public interface DoznutInterface {
    /**
     * Include_Tabbar treats viewId as a tab index and ignores a null bitmap.
     */
    void addImage(int viewId, Bitmap bitmap);

    void changeImage(int viewId, Bitmap bitmap);
}
