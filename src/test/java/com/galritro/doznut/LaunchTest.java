package com.galritro.doznut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

public class LaunchTest extends AppTest {

    @Test
    public void launcherStartsSplashThenMainWhichLoadsTheSite() {
        ActMain main = launch();

        assertNotNull(main.findViewById(com.belvatix.doznut.R.id.mainLayout));
        assertNotNull(ActMain.tabbar_option_menu);
        assertNotNull(ActMain.option_menu_click_another_space);
        String deviceCode = new ClsSetting(main).getDeviceCode();
        assertTrue(deviceCode.startsWith("D"));
        assertEquals("https://shop.example/?app_device_code=" + deviceCode, loadedUrl(ActMain.mainWb));
    }
}
