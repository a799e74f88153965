/*
 * Runs a call on a new thread while the test thread keeps idling the main looper, so work the call
 * posts to the main thread can run. A failure from the call is rethrown here after a last idle.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

/** Runs a call on a thread of its own, as the engine does, while the main looper runs. */
final class EngineThread {
    interface Call {
        void run() throws Exception;
    }

    static void run(Call call) throws Exception {
        // A one-element array carries the failure out, because lambdas capture only effectively
        // final locals.
        Throwable[] failure = {null};
        Thread thread = new Thread(() -> {
            try {
                call.run();
            } catch (Throwable e) {
                failure[0] = e;
            }
        });
        thread.start();
        while (thread.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            thread.join(5);
        }
        shadowOf(Looper.getMainLooper()).idle();
        if (failure[0] instanceof Exception) {
            throw (Exception) failure[0];
        } else if (failure[0] != null) {
            throw (Error) failure[0];
        }
    }
}
