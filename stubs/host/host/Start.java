// Starts the app under Robolectric as Android would from its manifest's launcher entry: the
// activity is created and resumed, vsync runs for a few frames into the engine stand-in, then
// stops.
package host;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;

import com.calrivan.Vision.MauiNativeActivity;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

public class Start {
    public static void main(String[] args) throws Exception {
        Result result = new JUnitCore().run(Request.runner(new Launcher(Start.class)));
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    public void launch() throws Exception {
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, intent).setup();
        MauiNativeActivity activity = (MauiNativeActivity) controller.get();
        System.out.println(activity.getClass().getName() + ": "
                + ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(activity));

        activity.startVsync();
        runFrames(10);
        System.out.println("startVsync: " + ShadowMauiNativeActivity.frames + " frames reached the engine in 10 frame times");
        activity.stopVsync();
        int frames = ShadowMauiNativeActivity.frames;
        runFrames(10);
        System.out.println("stopVsync: " + (ShadowMauiNativeActivity.frames - frames) + " frames in the next 10 frame times");
        controller.pause().stop().destroy();
    }

    static void runFrames(int count) {
        for (int i = 0; i < count; i++) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
        }
    }

    /** Runs launch() in Robolectric's sandbox. */
    public static class Launcher extends HostRunner {
        public Launcher(Class<?> type) throws InitializationError {
            super(type);
        }

        @Override
        protected List<FrameworkMethod> computeTestMethods() {
            return launchMethod(getTestClass().getJavaClass());
        }

        @Override
        protected HelperTestRunner getHelperTestRunner(Class<?> type) throws InitializationError {
            return new RobolectricTestRunner.HelperTestRunner(type) {
                @Override
                protected List<FrameworkMethod> computeTestMethods() {
                    return launchMethod(getTestClass().getJavaClass());
                }
            };
        }

        static List<FrameworkMethod> launchMethod(Class<?> type) {
            try {
                return Collections.singletonList(new FrameworkMethod(type.getMethod("launch")));
            } catch (NoSuchMethodException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
