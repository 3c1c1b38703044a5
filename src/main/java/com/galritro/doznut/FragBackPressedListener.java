package com.galritro.doznut;

/**
 * ActMain.onBackPressed 가 Back 키를 넘기는 대상 ( FragmentWeb )
 */
public interface FragBackPressedListener {
    /**
     * The implementation decides whether Back moves within it or closes it.
     */
    void onBackKey();
}
