// Engine stand-in, part 2: the native engine (libmaui with the FMOD libraries) is not rebuilt.
// Its JNI entry vsyncCallback counts the frames that reach it.
package host;

import com.calrivan.Vision.MauiNativeActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MauiNativeActivity.class)
public class ShadowMauiNativeActivity extends ShadowNativeActivity {
    public static int frames;

    @Implementation
    protected static void vsyncCallback() {
        // Only counts; the static count carries over between tests unless a test resets it.
        frames++;
    }
}
