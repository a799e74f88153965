/*
 * Launches the app from its manifest launcher intent and checks lifecycle, new-intent handling and
 * vsync delivery to the engine. Setup pauses the choreographer with a 16 ms frame delay, so frames
 * advance only when the test runs them, and it resets the ShadowMauiNativeActivity.frames counter.
 * launch is also how the other test classes get a resumed activity.
 */
package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.content.Intent;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.calrivan.Vision.MauiNativeActivity;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(HostRunner.class)
public class MauiNativeActivityTest {

    @Before
    public void pauseChoreographer() {
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        ShadowMauiNativeActivity.frames = 0;
    }

    /** Launches the manifest's launcher activity, as Android does. */
    public static ActivityController<MauiNativeActivity> launch() {
        Context app = RuntimeEnvironment.getApplication();
        // Goes through the package's launch intent, so the manifest must name MauiNativeActivity
        // as the launcher.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MauiNativeActivity.class.getName(), intent.getComponent().getClassName());
        // setup runs create, start, post-create, resume and visible.
        return Robolectric.buildActivity(MauiNativeActivity.class, intent).setup();
    }

    @Test
    public void startsFromManifestAndKeepsNewIntent() {
        ActivityController<MauiNativeActivity> controller = launch();
        assertEquals(Stage.RESUMED, ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(controller.get()));

        Intent next = new Intent().putExtra("SendDate", "2026-12-16_10:00:00");
        // newIntent must replace the activity's intent with that very object, extras included.
        controller.newIntent(next);
        assertSame(next, controller.get().getIntent());
    }

    @Test
    public void vsyncReachesEngineWhileStartedAndResumed() {
        ActivityController<MauiNativeActivity> controller = launch();
        controller.get().startVsync();
        // Frames count only between startVsync and stopVsync while resumed: 5 frames give 5, none
        // count while paused, 5 more after resume make 10, and none count after stop.
        Start.runFrames(5);
        assertEquals(5, ShadowMauiNativeActivity.frames);

        controller.pause();
        Start.runFrames(5);
        assertEquals(5, ShadowMauiNativeActivity.frames);
        controller.resume();
        Start.runFrames(5);
        assertEquals(10, ShadowMauiNativeActivity.frames);

        controller.get().stopVsync();
        Start.runFrames(5);
        assertEquals(10, ShadowMauiNativeActivity.frames);
    }
}
