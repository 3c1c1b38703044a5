/*
 * Robolectric tests of the main screen's bottom tab bar, reached through static fields of ActMain
 * and Include_Tabbar. The helpers find a tab view from its tag's position in tabTagList and read
 * the bitmap of its icon. The first test checks icon colours, opening pages, the badge and the top
 * option menu. The second drives DnJavascript.checkLogin and checks the set_login2 requests, the
 * login status kept in ClsSetting, and the member picture on the "my" tab. Native graphics mode
 * gives decoded bitmaps real pixels, so getPixel comparisons are meaningful.
 */
package com.galritro.doznut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvatix.doznut.R;

import org.json.JSONException;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;


@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TabBarTest extends AppTest {

    /**
     * tabTagList maps a tag to a child index inside the first child of the scroll include. For
     * example, "my" maps to 2, so it is the third tab. An unknown tag throws JSONException.
     */
    private static View tab(String tag) throws JSONException {
        return ((ViewGroup) ((ViewGroup) ActMain.include_scroll).getChildAt(0)).getChildAt(Include_Tabbar.include_Tabbar.tabTagList.getInt(tag));
    }

    /**
     * The casts expect the icon to hold a BitmapDrawable. Until it does, a ClassCastException or
     * NullPointerException is thrown, and the waitFor lambdas treat that as not ready.
     */
    private static Bitmap icon(String tag) throws JSONException {
        return ((BitmapDrawable) ((ImageView) tab(tag).findViewById(R.id.tabbar_icon)).getDrawable()).getBitmap();
    }

    @Test
    public void tabsOpenTheirPagesShowTheirIconsAndBadges() throws JSONException {
        ActMain main = launch();
        assertEquals(2, Include_Tabbar.include_Tabbar.tabTagList.getInt("my"));
        // Every exception is caught and read as false, so a tab bar that is not yet built, or an
        // icon that is not yet loaded, keeps the wait going instead of failing the test.
        waitFor("the tab icons", () -> {
            try {
                return icon("my").getPixel(24, 24) == 0xFF43A047;
            } catch (Exception e) {
                return false;
            }
        });
        // This is read without waiting, once the "my" icon has arrived.
        assertEquals(0xFFE53935, icon("alarm").getPixel(24, 24));

        tab("alarm").performClick();
        assertEquals("https://shop.example/alarm", loadedUrl(ActMain.mainWb));

        TextView badge = tab("alarm").findViewById(R.id.tabbar_badge);
        // The badge is checked only after the clock is advanced by 10, so the count is expected to
        // show once queued work has run.
        Include_Tabbar.include_Tabbar.saveBadgecnt("alarm", 3);
        advance(10);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("3", badge.getText().toString());
        // A count of zero hides the badge completely (GONE). It does not just clear the text.
        Include_Tabbar.include_Tabbar.saveBadgecnt("alarm", 0);
        advance(10);
        assertEquals(View.GONE, badge.getVisibility());

        // the top bar's option menu: opened by its button, closed by a tap elsewhere; its item opens the settings
        main.findViewById(R.id.tabbar_option_menu_btn).performClick();
        assertEquals(View.VISIBLE, ActMain.tabbar_option_menu.getVisibility());
        // A tap on the covering space outside the menu closes it.
        ActMain.option_menu_click_another_space.performClick();
        assertEquals(View.GONE, ActMain.tabbar_option_menu.getVisibility());
        main.findViewById(R.id.tabbar_option_menu_btn).performClick();
        // Choosing the setting item both closes the menu and starts ActSettingOreo. Robolectric
        // records that intent for getNextStartedActivity.
        main.findViewById(R.id.tabbar_option_menu_setting).performClick();
        assertEquals(View.GONE, ActMain.tabbar_option_menu.getVisibility());
        assertEquals(ActSettingOreo.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loginIsSentOncePerLoginAndShowsTheMembersPicture() throws JSONException {
        ActMain main = launch();
        waitFor("the my tab's icon", () -> {
            try {
                return icon("my").getPixel(24, 24) == 0xFF43A047;
            } catch (Exception e) {
                return false;
            }
        });
        // The bitmap is kept so the wait below can detect a new Bitmap object by identity, not by
        // a pixel change.
        Bitmap before = icon("my");
        DnJavascript bridge = new DnJavascript(main);

        bridge.checkLogin("m0001", "/files/member.png");
        waitFor("the member's picture", () -> {
            try {
                return icon("my") != before;
            } catch (JSONException e) {
                return false;
            }
        });
        assertEquals(0xFF8E24AA, icon("my").getPixel(24, 24));
        // Exactly one set_login2 request is expected, and it carries the member code.
        waitFor("the login", () -> requests("set_login2").size() == 1);
        assertEquals("m0001", requests("set_login2").get(0).get("member_code"));
        waitFor("the login status", () -> new ClsSetting(app).getLoginStatus());

        // The same member logs in again. Even after 300 ms, no second request is sent.
        bridge.checkLogin("m0001", "Y");
        advance(300);
        assertEquals(1, requests("set_login2").size());

        // Both "undefined" and "" as the member code clear the login status.
        bridge.checkLogin("undefined", "Y");
        assertTrue(!new ClsSetting(app).getLoginStatus());
        // A different member sends a new request, so the count reaches 2.
        bridge.checkLogin("m0002", "Y");
        waitFor("the next login", () -> requests("set_login2").size() == 2);
        bridge.checkLogin("", "Y");
        assertTrue(!new ClsSetting(app).getLoginStatus());
        // The member picture stays on the "my" tab after logout.
        assertNotSame(before, icon("my"));
    }
}
