package com.galritro.doznut;

/**
 * 위치 조회 결과 ( DnJavascript 가 웹 페이지로 전달 )
 */
public interface LocationScriptResult {
    /**
     * Called with the position that was found; latitude comes first, then longitude.
     */
    void locationResult(double lat, double lng);
}
