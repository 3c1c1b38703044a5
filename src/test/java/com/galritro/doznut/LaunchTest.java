/*
 * Runs one launch from ActIntro to ActMain, as the launcher starts it. The test waits for the
 * splash image, the hand-over and the tab bar, prints what each screen shows through say and
 * tellScreen, and saves PNG screens through draw. It then asserts that the main layout and option
 * menus exist and that the web view loaded the site URL carrying the stored device code.
 */
package com.galritro.doznut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.NetworkImageView;
import com.belvatix.doznut.R;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The start (README): the app launched as the launcher launches it, against the stand-in server, telling what a
 * user sees at each step and drawing the screens to target/screen-*.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchTest extends AppTest {

    @Test
    public void launcherStartsSplashThenMainWhichLoadsTheSite() throws IOException {
        ActIntro intro = startIntro();
        NetworkImageView introImage = intro.findViewById(R.id.introImage);
        // The image is loaded over the network, so the test waits until the view is visible and
        // has a drawable instead of checking at once.
        waitFor("the launch image", () -> introImage.getVisibility() == View.VISIBLE && introImage.getDrawable() != null);
        say("splash: launch image " + new ClsSetting(intro).getLaunchImgUrl());
        draw(intro, "splash");

        ActMain main = handOver(intro);
        // The static is reset to null before each test, so a non-null value means this launch
        // built the tab bar. The extra 500 ms of looper time lets queued work run before the
        // screen is read and drawn.
        waitFor("the tab icons", () -> Include_Tabbar.include_Tabbar != null);
        advance(500);
        tellScreen(main);
        say("web view: " + loadedUrl(ActMain.mainWb) + " with headers " + shadowOf(ActMain.mainWb).getLastAdditionalHttpHeaders());
        draw(main, "main");

        assertNotNull(main.findViewById(R.id.mainLayout));
        assertNotNull(ActMain.tabbar_option_menu);
        assertNotNull(ActMain.option_menu_click_another_space);
        String deviceCode = new ClsSetting(main).getDeviceCode();
        // The stored device code must start with D and must be the value that the loaded URL
        // carries as app_device_code.
        assertTrue(deviceCode.startsWith("D"));
        assertEquals("https://shop.example/?app_device_code=" + deviceCode, loadedUrl(ActMain.mainWb));
    }

    private static void say(String line) {
        System.out.println("[app] " + line);
    }

    /** The open dialog's and the last toast's texts, as a user reads them. */
    static void tellScreen(Activity activity) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog is only reported while it is still showing; a dismissed latest dialog is
        // skipped.
        if (dialog != null && dialog.isShowing()) say("dialog: " + texts(dialog.getWindow().getDecorView()));
        Toast toast = ShadowToast.getLatestToast();
        // A toast with a custom view is read from its text views; a plain text toast falls back to
        // ShadowToast's text.
        if (toast != null) say("toast: " + (toast.getView() != null ? texts(toast.getView()) : ShadowToast.getTextOfLatestToast()));
        say(activity.getClass().getSimpleName() + ": " + texts(activity.getWindow().getDecorView()));
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // A view that is not VISIBLE drops its whole subtree, so none of its children's texts are
        // collected.
        if (view.getVisibility() != View.VISIBLE) return texts;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    private static void draw(Activity activity, String name) throws IOException {
        View screen = activity.getWindow().getDecorView();
        // The decor view was laid out by setup, so its size gives the bitmap's size; a zero width
        // or height would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the target folder has to exist when
        // the test runs.
        File file = new File("target", "screen-" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        say("screen: " + file.getPath());
    }
}
