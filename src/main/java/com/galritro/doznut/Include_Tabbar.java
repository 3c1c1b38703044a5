/*
 * Builds the tab bar from server-sent JSON into ActMain.include_scroll, inflating one item per
 * tab. Each tab's position in tabViews is recorded in tabTagList under its tag and passed to an
 * asynchronous icon fetch, which calls addImage with that index. saveBadgecnt uses the same
 * mapping to find a tab's badge.
 */
package com.galritro.doznut;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvatix.doznut.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * 상단 탭바 ( init_app_info.cm 의 tabbar_data ) : act_main 의 include_scroll 안에 만든다.
 * tabbar_data : {"tabs":[{"tag":"home","name":"홈","url":"/","icon":"http://.../home.png"}, ...]}
 * - tabTagList : tag -> 탭 index ( NetworkImageBitmapReturn 이 돌려주는 viewId )
 * - "alarm" 탭 : 읽지 않은 푸시 뱃지, "my" 탭 : 로그인 회원 이미지
 */
public class Include_Tabbar implements DoznutInterface {
    /**
     * Assigned at the end of view(), so it stays null until the bar has been built once.
     */
    public static Include_Tabbar include_Tabbar = null;
    public JSONObject tabTagList = new JSONObject();

    private ActMain main;
    private JSONObject tabbarData;
    private ClsDn dn;
    private ArrayList<View> tabViews = new ArrayList<>();

    public Include_Tabbar(ActMain main, JSONObject tabbarData) {
        this.main = main;
        this.tabbarData = tabbarData;
        this.dn = new ClsDn(main);
    }

    public void view() {
        ViewGroup scroll = (ViewGroup) ActMain.include_scroll;
        LinearLayout bar = new LinearLayout(main);
        JSONArray tabs = tabbarData.optJSONArray("tabs");

        // A missing "tabs" array builds an empty bar.
        for (int i = 0; tabs != null && i < tabs.length(); i++) {
            try {
                JSONObject tab = tabs.getJSONObject(i);
                // A tab missing "url", "name" or "tag" throws before it is recorded and is
                // skipped. A missing "icon" throws only after the tab has been added, so that tab
                // keeps its place but gets no icon.
                final String url = tab.getString("url");
                View item = LayoutInflater.from(main).inflate(R.layout.include_tabbar_item, bar, false);
                ((TextView) item.findViewById(R.id.tabbar_name)).setText(tab.getString("name"));
                item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The tab url is appended to the site domain, so "/" loads the domain
                        // root.
                        if (ActMain.mainWb != null) ActMain.mainWb.loadUrl(dn.getSiteDomain() + url, ClsDn.customHeaderList);
                    }
                });

                // The index is taken before the view is added, so tags map to 0, 1, 2 in JSON
                // order; a repeated tag points to the later tab.
                tabTagList.put(tab.getString("tag"), tabViews.size());
                tabViews.add(item);
                bar.addView(item);
                new ClsDn.NetworkImageBitmapReturn(this, "add", tabViews.size() - 1).execute(tab.getString("icon"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Removing existing children first lets view() run again without stacking a second bar.
        scroll.removeAllViews();
        scroll.addView(bar);
        include_Tabbar = this;
    }

    @Override
    public void addImage(int viewId, Bitmap bitmap) {
        if (bitmap != null) ((ImageView) tabViews.get(viewId).findViewById(R.id.tabbar_icon)).setImageBitmap(bitmap);
    }

    @Override
    public void changeImage(int viewId, Bitmap bitmap) {
        addImage(viewId, bitmap);
    }

    /**
     * tabId 탭에 뱃지 표시 ( 0 이면 숨김 ), 어느 스레드에서 불러도 된다.
     */
    public void saveBadgecnt(final String tabId, final int count) {
        // Unknown tags are ignored.
        if (!tabTagList.has(tabId)) return;
        main.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView badge = tabViews.get(tabTagList.optInt(tabId)).findViewById(R.id.tabbar_badge);
                badge.setText(String.valueOf(count));
                // A count of zero or below hides the badge.
                badge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
            }
        });
    }
}
