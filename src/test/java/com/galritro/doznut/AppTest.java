package com.galritro.doznut;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Environment;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.belvatix.doznut.R;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubserver.ApiServer;
import volley.DnVolleySingleton;

/**
 * Shared steps: the app started as the launcher starts it, against the stand-in server.
 */
@RunWith(StubServerRunner.class)
public abstract class AppTest {
    protected Application app;

    @Before
    public void resetServer() throws Exception {
        ApiServer.start();  // listening again after a test that stopped it
        ApiServer.reset();
        app = RuntimeEnvironment.getApplication();
        // a new process: the app's static references start empty
        ActMain.mainAct = null;
        ActMain.mainWb = null;
        ActIntro.introAct = null;
        ClsDn.fragmentWeb = null;
        Include_Tabbar.include_Tabbar = null;
        // an installed app is signed (ActMain.setKeyHash reads the signature)
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES | PackageManager.GET_SERVICES | PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA);
        // A signature for the package, so the hash read at start has bytes to work on.
        info.signatures = new Signature[]{new Signature("30820100a0030201")};
        shadowOf(app.getPackageManager()).installPackage(info);
        // Reports external storage as mounted, as a device with storage does.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // the providers of the manifest, which Android creates as the app's process starts
        for (ProviderInfo provider : info.providers) {
            // Each provider is created with its manifest info, so its authority answers as it
            // would on a device.
            Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
        }
    }

    /** A request still in flight belongs to this test's process: it must not answer into the next test. */
    @After
    public void cancelRequests() {
        // The filter matches every request, whatever its tag. The queue is static and outlives
        // each test.
        DnVolleySingleton.getInstance(app).getRequestQueue().cancelAll(request -> true);
    }

    /**
     * Runs the main looper (Volley, AsyncTask and Task results land there), its clock going as fast as the real
     * one, until done, for at most 15 s.
     */
    protected static void waitFor(String what, BooleanSupplier done) {
        // 1500 rounds, each 10 ms of looper time plus a 10 ms real sleep, so at most 15 s. The
        // sleep gives Volley's network threads time to answer.
        for (int i = 0; i < 1500; i++) {
            // The looper advances before the check, so a result that is already posted runs before
            // it is tested.
            advance(10);
            if (done.getAsBoolean()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    protected static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected static List<Map<String, String>> requests(String endpoint) {
        return ApiServer.requests(endpoint);
    }

    /** The badge of the tab bar's alarm tab (site.json's second tab). */
    protected static TextView alarmTabBadge() {
        // Path: the first child of include_scroll is the row of tabs, and its child 1 is the
        // second tab. A different nesting breaks this.
        return ((ViewGroup) ((ViewGroup) ActMain.include_scroll).getChildAt(0)).getChildAt(1).findViewById(R.id.tabbar_badge);
    }

    protected static String loadedUrl(WebView webView) {
        // Gives null before any web view exists, so waits can poll from the very start.
        return webView == null ? null : shadowOf(webView).getLastLoadedUrl();
    }

    /** ActIntro from the launcher intent, then the ActMain that it starts after its splash, until the site loads. */
    protected ActMain launch() {
        return handOver(startIntro());
    }

    protected ActIntro startIntro() {
        // setup runs create, start and resume with the launcher's own intent, as a tap on the icon
        // does.
        return Robolectric.buildActivity(ActIntro.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
    }

    protected ActMain handOver(ActIntro intro) {
        return waitForSite(mainAfterSplash(intro).get());
    }

    /** The ActMain that ActIntro starts after its splash, shown, before it has loaded anything. */
    protected ActivityController<ActMain> mainAfterSplash(ActIntro intro) {
        // peek leaves the intent in place for the getNextStartedActivity below, which takes it.
        waitFor("the splash's hand-over", () -> shadowOf(intro).peekNextStartedActivity() != null);
        Intent toMain = shadowOf(intro).getNextStartedActivity();
        assertEquals(ActMain.class.getName(), toMain.getComponent().getClassName());
        // Robolectric doesn't start the intent by itself, so ActMain is built here from exactly
        // that intent.
        return Robolectric.buildActivity(ActMain.class, toMain).setup();
    }

    protected ActMain startMain(Intent intent) {
        return waitForSite(Robolectric.buildActivity(ActMain.class, intent).setup().get());
    }

    protected static ActMain waitForSite(ActMain main) {
        // Both checks are needed. mainWb is static and could still point at an earlier activity's
        // web view, and a loaded URL means the first load began.
        waitFor("the site's first page", () -> ActMain.mainWb == main.findViewById(R.id.mainWb) && loadedUrl(ActMain.mainWb) != null);
        return main;
    }
}
