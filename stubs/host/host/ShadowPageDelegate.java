// Engine stand-in, part 3: the web view's PageDelegate, whose methods the native engine
// implements. Each call is recorded; the engine's answers to allowURLLoading and onRequestClose
// are whatever it was last told.
package host;

import com.telvaza.gsf.GSwebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GSwebView.PageDelegate.class)
public class ShadowPageDelegate {
    public final List<String> calls = new CopyOnWriteArrayList<>();
    /**
     * Both flags start true, so until a test changes them every URL may load and every close
     * request is granted.
     */
    public volatile boolean allowsUrls = true;
    public volatile boolean allowsClose = true;

    @Implementation
    protected boolean allowURLLoading(String url) {
        calls.add("allowURLLoading " + url);
        return allowsUrls;
    }

    @Implementation
    protected boolean onRequestClose() {
        calls.add("onRequestClose");
        return allowsClose;
    }

    @Implementation
    protected void onClose() {
        calls.add("onClose");
    }

    @Implementation
    protected void onLoadError(String url) {
        calls.add("onLoadError " + url);
    }

    @Implementation
    protected void onBeginLoading() {
        calls.add("onBeginLoading");
    }

    @Implementation
    protected void onEndLoading(String url) {
        calls.add("onEndLoading " + url);
    }
}
