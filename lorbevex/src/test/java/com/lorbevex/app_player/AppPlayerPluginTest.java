/*
 * Drives the plugin as the Dart side would, through an "app_player" channel on the messenger it
 * attaches to, waiting for each reply. One player is created, and its texture id is then used to
 * check that the camera calls answer true for it and false for the next id.
 */
package com.lorbevex.app_player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.view.TextureRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

/** The older copy of the plugin, attached through the Flutter host stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AppPlayerPluginTest {
    private final BinaryMessenger messenger = new BinaryMessenger();
    private final MethodChannel dart = new MethodChannel(messenger, "app_player");

    /**
     * Arguments go as a list. The reply lands in a one-slot array, since the anonymous Result can
     * only write to an effectively final variable. A null result counts as no reply.
     */
    private Object call(String method, Object... arguments) throws InterruptedException {
        Object[] reply = new Object[1];
        dart.invokeMethod(method, new ArrayList<>(Arrays.asList(arguments)), new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                reply[0] = result;
            }

            @Override
            public void notImplemented() {
                // No handler, or one declining the method, fails the test with the method name.
                fail(method);
            }
        });
        // Polls up to 1000 times, 2 ms apart, running queued main-looper work each pass so that a
        // reply posted there arrives.
        for (int i = 0; i < 1000 && reply[0] == null; i++) {
            Thread.sleep(2);
            ShadowLooper.idleMainLooper();
        }
        if (reply[0] == null) {
            fail("no reply to " + method);
        }
        return reply[0];
    }

    @Test
    public void cameraCallsAnswerForKnownAndUnknownIds() throws Exception {
        new AppPlayerPlugin().onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(
                RuntimeEnvironment.getApplication(), messenger, new TextureRegistry()));
        // The create reply is a map whose textureId the later calls pass as the player id.
        long id = (Long) ((Map<?, ?>) call("app_player_create", 640, 480, 8000)).get("textureId");
        assertEquals(true, call("flip_camera", id, 1));
        assertEquals(true, call("isFrontCamera", id));
        assertEquals(true, call("changeCameraFrameRate", id, 25));
        // id + 1 belongs to no created player, so false is expected rather than a failure.
        assertEquals(false, call("flip_camera", id + 1, 1));
        assertEquals(false, call("isFrontCamera", id + 1));
        assertEquals(false, call("changeCameraFrameRate", id + 1, 25));
    }
}
