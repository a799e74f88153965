/*
 * Drives the GSwebView singleton, which shows a page either full screen in GSwebViewActivity or in
 * a PopupWindow over the current activity. Each activation builds a PageDelegate whose shadow,
 * kept in engine, logs every call into calls and supplies the allowsUrls and allowsClose answers.
 * Engine-side calls go through EngineThread, and UI work is checked once the started activity or
 * popup exists. Each test ends by deactivating, because the singleton would otherwise keep a view
 * open into the next test.
 */
package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.PopupWindow;

import com.telvaza.gsf.GSwebView;
import com.telvaza.gsf.GSwebViewActivity;

import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

@RunWith(HostRunner.class)
public class WebViewTest {
    private Activity activity;
    /**
     * Replaced by each call to param, so calls only holds what happened to the latest activation.
     */
    private ShadowPageDelegate engine;

    @Before
    public void launch() {
        activity = MauiNativeActivityTest.launch().get();
    }

    @After
    public void closeView() {
        // Deactivation from the main thread closes whatever a test left open.
        GSwebView.getInstance().deactivateOnUiThread(activity);
    }

    private GSwebView.ActivationParameter param(boolean fullScreen, int backAction) {
        GSwebView.ActivationParameter param = new GSwebView.ActivationParameter();
        param.fullScreenMode = fullScreen;
        // backAction 0 ignores the back key; 1 goes back in history and asks to close when there
        // is none; 2 asks to close at once, as backKeyFollowsBackAction shows.
        param.backAction = backAction;
        param.pageDelegate = new GSwebView.PageDelegate();
        engine = Shadow.extract(param.pageDelegate);
        param.requestWithURL("https://game.example.com/notice");
        return param;
    }

    private void activate(GSwebView.ActivationParameter param) throws Exception {
        EngineThread.run(() -> GSwebView.getInstance().activateOnUiThread(activity, param));
    }

    private ActivityController<GSwebViewActivity> openFullScreen(GSwebView.ActivationParameter param) throws Exception {
        activate(param);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(GSwebViewActivity.class.getName(), intent.getComponent().getClassName());
        // Full-screen activation only records the start of GSwebViewActivity; the test builds it
        // from that intent.
        return Robolectric.buildActivity(GSwebViewActivity.class, intent).setup();
    }

    private static WebView webViewIn(ViewGroup group) {
        // The WebView is always the first child of its container; in full screen the close button,
        // if any, is the second.
        return (WebView) group.getChildAt(0);
    }

    private static ViewGroup contentOf(Activity activity) {
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void fullScreenLoadsAndCloseButtonTellsOnCloseOnce() throws Exception {
        GSwebView.ActivationParameter param = param(true, 0);
        param.useCloseButton = true;
        ActivityController<GSwebViewActivity> web = openFullScreen(param);
        assertEquals("https://game.example.com/notice", shadowOf(webViewIn(contentOf(web.get()))).getLastLoadedUrl());

        Button close = (Button) contentOf(web.get()).getChildAt(1);
        assertEquals("Close", close.getText().toString());
        // The click finishes the activity, and onClose must not be reported a second time when the
        // activity is destroyed afterwards.
        close.performClick();
        assertTrue(web.get().isFinishing());
        web.pause().stop().destroy();
        assertEquals(Collections.singletonList("onClose"), engine.calls);
    }

    @Test
    public void teardownWithoutCloseButtonTellsOnCloseOnceAndHtmlLoads() throws Exception {
        GSwebView.ActivationParameter param = param(true, 0);
        // HTML content replaces the URL given in param and goes through loadDataWithBaseURL, with
        // the % and # characters kept as written.
        param.requestWithHTMLContent("<p style=\"color:#c00\">100% maintenance</p>");
        ActivityController<GSwebViewActivity> web = openFullScreen(param);
        // Without useCloseButton the container holds only the WebView.
        assertEquals(1, contentOf(web.get()).getChildCount());
        assertEquals("<p style=\"color:#c00\">100% maintenance</p>",
                shadowOf(webViewIn(contentOf(web.get()))).getLastLoadDataWithBaseURL().data);
        // Destroying the activity with no close button still reports onClose once.
        web.pause().stop().destroy();
        assertEquals(Collections.singletonList("onClose"), engine.calls);
    }

    @Test
    public void engineClosesFullScreenWithoutOnClose() throws Exception {
        ActivityController<GSwebViewActivity> web = openFullScreen(param(true, 0));
        // A close requested by the engine finishes the activity without telling the delegate.
        EngineThread.run(() -> GSwebView.getInstance().deactivateOnUiThread(activity));
        assertTrue(web.get().isFinishing());
        web.pause().stop().destroy();
        assertTrue(engine.calls.isEmpty());
    }

    @Test
    public void engineCloseAfterQueuedBackEventRunsBoth() throws Exception {
        ActivityController<GSwebViewActivity> web = openFullScreen(param(true, 2));
        // Emitting back from another thread queues work on the main looper, which does not run
        // until it is idled.
        Thread back = new Thread(() -> GSwebView.emitBackActionEvent(activity));
        back.start();
        back.join();
        Thread engineThread = new Thread(() -> GSwebView.getInstance().deactivateOnUiThread(activity));
        engineThread.start();
        // The close blocks in WAITING until the main thread has done its part.
        while (engineThread.getState() != Thread.State.WAITING) {
            Thread.sleep(1);
        }
        // The queued back event needs the lock that the waiting close holds, unless the wait lets it go.
        Thread probe = new Thread(() -> {
            synchronized (GSwebView.getInstance()) {
            }
        });
        probe.start();
        // If the probe cannot take the monitor within 2 seconds, the waiting close is holding it.
        // The close is then interrupted so the test ends and fails on lockFree instead of hanging.
        probe.join(2000);
        boolean lockFree = !probe.isAlive();
        if (!lockFree) {
            engineThread.interrupt();
        }
        shadowOf(Looper.getMainLooper()).idle();
        engineThread.join();
        assertTrue(lockFree);
        assertTrue(web.get().isFinishing());
        // Idling runs the queued back event before the close, so the delegate sees onRequestClose
        // and then onClose.
        assertEquals(Arrays.asList("onRequestClose", "onClose"), engine.calls);
    }

    @Test
    public void popupShowsAtPlaceAndEngineCloseWaitsUntilGone() throws Exception {
        GSwebView.ActivationParameter param = param(false, 0);
        param.locationX = 20;
        param.locationY = 40;
        param.locationWidth = 300;
        param.locationHeight = 200;
        activate(param);
        PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        assertEquals(300, popup.getWidth());
        assertEquals(200, popup.getHeight());
        WindowManager.LayoutParams place = (WindowManager.LayoutParams) popup.getContentView().getRootView().getLayoutParams();
        // The popup's window parameters carry the requested place, 20 and 40.
        assertEquals(20, place.x);
        assertEquals(40, place.y);
        assertEquals("https://game.example.com/notice",
                shadowOf(webViewIn((ViewGroup) popup.getContentView())).getLastLoadedUrl());

        EngineThread.run(() -> GSwebView.getInstance().deactivateOnUiThread(activity));
        // An engine-side close returns only after the popup is dismissed.
        assertFalse(popup.isShowing());

        activate(param);
        popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
        // Called from the main thread, the close dismisses the popup directly.
        GSwebView.getInstance().deactivateOnUiThread(activity);
        assertFalse(popup.isShowing());
    }

    @Test
    public void cookiesUrlRulesAndLoadEventsReachTheEngine() throws Exception {
        GSwebView.ActivationParameter param = param(true, 0);
        param.cookieDomain = "example.com";
        // The cookie is set for the given domain before the page loads, and later read back for
        // .example.com.
        param.addCookie("session", "abc");
        // On a device, creating a WebView makes CookieSyncManager available; Robolectric's needs this.
        CookieSyncManager.createInstance(activity);
        WebView view = webViewIn(contentOf(openFullScreen(param).get()));
        assertEquals("session=abc", CookieManager.getInstance().getCookie(".example.com"));

        WebViewClient client = shadowOf(view).getWebViewClient();
        // file URLs are blocked without asking the delegate, so they never appear in calls.
        assertTrue(client.shouldOverrideUrlLoading(view, "file:///data/data/secret"));
        assertFalse(client.shouldOverrideUrlLoading(view, "https://game.example.com/a"));
        // Once the delegate refuses, https URLs are blocked as well.
        engine.allowsUrls = false;
        assertTrue(client.shouldOverrideUrlLoading(view, "https://ads.example.net/"));
        client.onPageStarted(view, "https://game.example.com/a", null);
        client.onPageFinished(view, "https://game.example.com/a");
        // Started, finished and error callbacks map to onBeginLoading, onEndLoading and
        // onLoadError with the failing URL.
        client.onReceivedError(view, -2, "offline", "https://game.example.com/b");
        assertEquals(Arrays.asList("allowURLLoading https://game.example.com/a", "allowURLLoading https://ads.example.net/",
                "onBeginLoading", "onEndLoading https://game.example.com/a", "onLoadError https://game.example.com/b"),
                engine.calls);
    }

    private static boolean pressBack(Activity activity) {
        return activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void backKeyFollowsBackAction() throws Exception {
        ActivityController<GSwebViewActivity> web = openFullScreen(param(true, 0));
        pressBack(web.get());
        // backAction 0 ignores the key.
        assertTrue(engine.calls.isEmpty());

        web = openFullScreen(param(true, 1));
        WebView view = webViewIn(contentOf(web.get()));
        shadowOf(view).setCanGoBack(true);
        pressBack(web.get());
        // With history available, back goes back one page and does not involve the delegate.
        assertEquals(1, shadowOf(view).getGoBackInvocations());
        assertTrue(engine.calls.isEmpty());
        shadowOf(view).setCanGoBack(false);
        engine.allowsClose = false;
        pressBack(web.get());
        // Without history the delegate is asked, and its refusal keeps the view open with no
        // onClose.
        assertEquals(Collections.singletonList("onRequestClose"), engine.calls);

        web = openFullScreen(param(true, 2));
        // backAction 2 asks the new delegate, which allows by default, and then closes.
        pressBack(web.get());
        assertEquals(Arrays.asList("onRequestClose", "onClose"), engine.calls);
    }

    @Test
    public void emittedBackClosesOnlyWhenTheEngineAllows() throws Exception {
        ActivityController<GSwebViewActivity> web = openFullScreen(param(true, 2));
        engine.allowsClose = false;
        // A refused back request leaves the activity open; the allowed one closes it and reports
        // onClose.
        EngineThread.run(() -> GSwebView.emitBackActionEvent(activity));
        assertFalse(web.get().isFinishing());
        engine.allowsClose = true;
        EngineThread.run(() -> GSwebView.emitBackActionEvent(activity));
        assertTrue(web.get().isFinishing());
        assertEquals(Arrays.asList("onRequestClose", "onRequestClose", "onClose"), engine.calls);
    }

    @Test
    public void reloadPageByUrlOrHtml() throws Exception {
        WebView view = webViewIn(contentOf(openFullScreen(param(true, 0)).get()));
        // Mode 0 loads a URL and mode 1 loads HTML into the open view.
        EngineThread.run(() -> GSwebView.reloadPage(0, "https://game.example.com/next"));
        assertEquals("https://game.example.com/next", shadowOf(view).getLastLoadedUrl());
        EngineThread.run(() -> GSwebView.reloadPage(1, "<p>#1 again</p>"));
        assertEquals("<p>#1 again</p>", shadowOf(view).getLastLoadDataWithBaseURL().data);

        GSwebView.getInstance().deactivateOnUiThread(activity);
        // After deactivation a reload is ignored, so the view keeps the last URL.
        EngineThread.run(() -> GSwebView.reloadPage(0, "https://game.example.com/late"));
        assertEquals("https://game.example.com/next", shadowOf(view).getLastLoadedUrl());
    }
}
