/*
 * Drives AppPlayerPlugin from Robolectric through its "app_player" method channel and
 * "app_player/event" event channel, as Dart code would, checking every reply and the event lists
 * sent back. JUnit builds a fresh instance per test, so each test gets a new messenger, texture
 * registry and plugin, which attach() wires together. The call helper invokes one method and then
 * pumps the main looper until the reply lands. Other helpers create players, write input files
 * into a per-test temporary folder, and collect events into the shared events list once listen()
 * has registered a sink.
 */
package com.lorbevex.app_player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.view.TextureRegistry;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Attaches the real plugin through the Flutter host stand-in, as the example does, and sends each
 * call on app_player as a Dart app would; the native engine is the stubs/ stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AppPlayerPluginTest {
    /**
     * Marks a notImplemented reply, so it can't be confused with a success reply of any value,
     * null included; assertEquals compares it by identity.
     */
    private static final Object NOT_IMPLEMENTED = new Object();

    /**
     * Gives each test a new directory, removed afterwards; file() and path() both resolve names
     * inside it.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    private final BinaryMessenger messenger = new BinaryMessenger();
    private final TextureRegistry textures = new TextureRegistry();
    /**
     * Hands the plugin the same context, messenger and texture registry that the test inspects, so
     * channel traffic and texture releases are visible here.
     */
    private final FlutterPlugin.FlutterPluginBinding binding = new FlutterPlugin.FlutterPluginBinding(context, messenger, textures);
    private final AppPlayerPlugin plugin = new AppPlayerPlugin();
    /**
     * Uses the same messenger and channel name the plugin registers on, so invokeMethod reaches
     * the plugin's handler.
     */
    private final MethodChannel dart = new MethodChannel(messenger, "app_player");
    private final EventChannel eventChannel = new EventChannel(messenger, "app_player/event");
    /**
     * Holds every event received since listen(), in arrival order; tests read entries by position,
     * and entry 0 is the player id.
     */
    private final List<List<?>> events = new ArrayList<>();

    @Before
    public void attach() {
        // Registers the plugin's handlers before each test; the first test shows this also creates
        // the tmp directory under the cache dir.
        plugin.onAttachedToEngine(binding);
    }

    /** Sends one call and waits on the main looper, where the plugin posts its reply. */
    private Object call(String method, Object arguments) throws InterruptedException {
        // Single-element arrays let the anonymous Result write back to effectively final locals; a
        // separate flag is needed because null is a valid reply.
        Object[] reply = new Object[1];
        boolean[] replied = new boolean[1];
        dart.invokeMethod(method, arguments, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                reply[0] = result;
                replied[0] = true;
            }

            @Override
            public void notImplemented() {
                reply[0] = NOT_IMPLEMENTED;
                replied[0] = true;
            }
        });
        // Polls up to 2500 times with a 2 ms sleep (at least about five seconds in all), idling
        // the main looper each round so a posted reply gets run.
        for (int i = 0; i < 2500 && !replied[0]; i++) {
            Thread.sleep(2);
            ShadowLooper.idleMainLooper();
        }
        // A call that never replies fails the test by name rather than returning a misleading
        // null.
        if (!replied[0]) {
            fail("no reply to " + method);
        }
        return reply[0];
    }

    /**
     * Wraps the varargs in a mutable ArrayList, the shape handlers read as positional arguments;
     * list((Object) null) yields one null element, not an empty list.
     */
    private static ArrayList<Object> list(Object... items) {
        return new ArrayList<>(Arrays.asList(items));
    }

    /**
     * Returns the texture id, which every later call passes as the player's id; destroy releases
     * the texture under the same number.
     */
    private long create() throws InterruptedException {
        Map<?, ?> reply = (Map<?, ?>) call("app_player_create", list(640, 480, 8000, 0));
        return (Long) reply.get("textureId");
    }

    /**
     * Creates a real file, since a file source with a missing path is rejected.
     */
    private File file(String name, byte[] content) throws Exception {
        File file = new File(folder.getRoot(), name);
        Files.write(file.toPath(), content);
        return file;
    }

    /** A player playing a file source of the given name. */
    private long playing(String name) throws Exception {
        // A one-byte file is enough for source type 0 to accept it; start must then answer true,
        // so the player ends up playing.
        long id = create();
        assertEquals(true, call("app_player_source", list(id, 0, file(name, new byte[]{1}).getPath())));
        assertEquals(true, call("app_player_start", id));
        return id;
    }

    /**
     * Gives a path without creating the file, for outputs and deliberately missing inputs.
     */
    private String path(String name) {
        return new File(folder.getRoot(), name).getPath();
    }

    private void listen() {
        // Passes null listen arguments; only success events are recorded, and each is cast to
        // List.
        eventChannel.listen(null, new EventChannel.EventSink() {
            @Override
            public void success(Object event) {
                events.add((List<?>) event);
            }
        });
    }

    @Test
    public void attachMakesTheEngineTempDirUnderTheCacheDir() throws Exception {
        // Id 7 was never created, so start answers false.
        assertTrue(new File(context.getCacheDir(), "tmp").isDirectory());
        assertEquals(false, call("app_player_start", 7));
    }

    @Test
    public void createAnswersTheNewTextureAndPlayer() throws Exception {
        // Texture ids count up from 0 within one plugin, here 0 then 1, while player ids are
        // nonzero and distinct.
        Map<?, ?> first = (Map<?, ?>) call("app_player_create", list(640, 480, 8000, 1));
        Map<?, ?> second = (Map<?, ?>) call("app_player_create", list(320, 240, 16000, 0));
        assertEquals(true, first.get("result"));
        assertEquals(0L, first.get("textureId"));
        assertEquals(1L, second.get("textureId"));
        assertNotEquals(0L, first.get("playerId"));
        assertNotEquals(first.get("playerId"), second.get("playerId"));
    }

    @Test
    public void aFailingCreateAnswersFalseWithZeroIds() throws Exception {
        // A zero width fails; the failure reply holds int zeros, not the Long ids of a success,
        // and a three-entry argument list also fails.
        Map<?, ?> reply = (Map<?, ?>) call("app_player_create", list(0, 480, 8000, 0));
        assertEquals(false, reply.get("result"));
        assertEquals(0, reply.get("textureId"));
        assertEquals(0, reply.get("playerId"));
        assertEquals(false, ((Map<?, ?>) call("app_player_create", list(640, 480, 8000))).get("result"));
    }

    @Test
    public void changeResizesAKnownPlayer() throws Exception {
        long id = create();
        // The resize shows up in the third event of the next start, the four-entry one: id, 0,
        // 320, 240.
        assertEquals(true, call("app_player_change", list(id, 320, 240)));
        listen();
        call("app_player_source", list(id, 3, "rtsp://camera/1"));
        call("app_player_start", id);
        assertEquals(Arrays.asList(id, 0, 320, 240), events.get(2));
        // Only one player exists, so id + 1 is unknown.
        assertEquals(false, call("app_player_change", list(id + 1, 320, 240)));
    }

    @Test
    public void sourceIsSetOnThePlayer() throws Exception {
        long id = create();
        // Type 0 takes an existing file path, type 2 a list of ints, and type 3 a list of URLs;
        // elsewhere type 3 also takes a single string.
        assertEquals(true, call("app_player_source", list(id, 0, file("a.ts", new byte[]{1}).getPath())));
        assertEquals(false, call("app_player_source", list(id, 0, path("missing.ts"))));
        assertEquals(true, call("app_player_source", list(id, 2, list(3, 7))));
        assertEquals(true, call("app_player_source", list(id, 3, list("rtsp://a", "rtsp://b"))));
    }

    @Test
    public void sourceStopsOtherPlayersOnTheSameSourceOnly() throws Exception {
        long same = playing("same.ts");
        long other = playing("other.ts");
        long target = create();
        // Pointing target at same.ts stops the player already on it, so pausing that one fails,
        // while the player on other.ts still pauses.
        assertEquals(true, call("app_player_source", list(target, 0, path("same.ts"))));
        assertEquals(false, call("app_player_pause", same));
        assertEquals(true, call("app_player_pause", other));
    }

    @Test
    public void playbackFollowsThePlayersState() throws Exception {
        long id = create();
        // Start fails until a source is set; pause and resume answer true only when they change
        // the state, so a repeat answers false.
        assertEquals(false, call("app_player_start", id));
        call("app_player_source", list(id, 3, "rtsp://camera/1"));
        assertEquals(true, call("app_player_start", id));
        assertEquals(true, call("app_player_pause", id));
        assertEquals(false, call("app_player_pause", id));
        assertEquals(true, call("app_player_resume", id));
        assertEquals(false, call("app_player_resume", id));
        listen();
        // The progress value 30 comes back as entry 4 of the first event.
        assertEquals(true, call("app_player_progress", list(id, 30, 1, 0)));
        assertEquals(30, events.get(0).get(4));
        assertEquals(true, call("app_player_speed", list(id, 1.5)));
        // A speed of zero is refused, while 1.5 is accepted.
        assertEquals(false, call("app_player_speed", list(id, 0)));
        assertEquals(true, call("app_player_stop", id));
        // Pause fails after stop, showing the player left the playing state.
        assertEquals(false, call("app_player_pause", id));
    }

    @Test
    public void audioListensTalksAndChangesTheVoice() throws Exception {
        long id = create();
        // Voice and record each refuse a second start or stop; a record rate of 0 is refused, and
        // soundTouch accepts 2 but refuses 3.
        assertEquals(true, call("app_player_start_voice", id));
        assertEquals(false, call("app_player_start_voice", id));
        assertEquals(true, call("app_player_stop_voice", id));
        assertEquals(false, call("app_player_start_record", list(id, 0)));
        assertEquals(true, call("app_player_start_record", list(id, 8000)));
        assertEquals(true, call("app_player_stop_record", id));
        assertEquals(false, call("app_player_stop_record", id));
        assertEquals(true, call("app_player_soundTouch", list(id, 2)));
        assertEquals(false, call("app_player_soundTouch", list(id, 3)));
    }

    @Test
    public void screenshotWritesTheImage() throws Exception {
        long id = create();
        // Screenshot arguments are id, path, width 4, height 2, then 0.5, 0.5 and 0.
        assertEquals(true, call("app_player_screenshot", list(id, path("shot.ppm"), 4, 2, 0.5, 0.5, 0)));
        byte[] header = "P6\n4 2\n255\n".getBytes(StandardCharsets.US_ASCII);
        byte[] written = Files.readAllBytes(new File(path("shot.ppm")).toPath());
        // A binary PPM is expected: the 11-byte header "P6\n4 2\n255\n" plus 4 × 2 pixels × 3
        // bytes, 35 bytes in all.
        assertEquals(header.length + 4 * 2 * 3, written.length);
        assertArrayEquals(header, Arrays.copyOf(written, header.length));
    }

    @Test
    public void saveAnswersTheNativeIntAndFalseOnBadArguments() throws Exception {
        long id = playing("clip.ts");
        // Save answers the native int as is (30 here, -1 for reversed bounds) rather than a
        // boolean, and it creates the output file.
        assertEquals(30, call("app_player_save", list(id, path("clip.mp4"), 10, 40)));
        assertTrue(new File(path("clip.mp4")).isFile());
        assertEquals(-1, call("app_player_save", list(id, path("none.mp4"), 40, 10)));
        assertEquals(5, call("app_player_save_nvr", list(id, path("nvr.mp4"), 0, 5, 3)));
        // Too few arguments answer false instead of an int, for both save and save_nvr.
        assertEquals(false, call("app_player_save", list(id, path("clip.mp4"), 10)));
        assertEquals(false, call("app_player_save_nvr", list(id, path("nvr.mp4"), 0, 5)));
    }

    @Test
    public void downloadRunsUntilStopped() throws Exception {
        long id = create();
        // The output file exists as soon as start_down answers; stop_down takes a one-entry list,
        // and a second stop answers false.
        assertEquals(true, call("app_player_start_down", list(id, path("down.ts"))));
        assertTrue(new File(path("down.ts")).isFile());
        assertEquals(true, call("app_player_stop_down", list(id)));
        assertEquals(false, call("app_player_stop_down", list(id)));
    }

    @Test
    public void subPlayersLinkIntoEachSlot() throws Exception {
        long main = create();
        long sub = create();
        // Nothing is linked yet, so disable fails.
        assertEquals(false, call("app_player_disable_sub_player", main));
        for (String method : new String[]{"app_player_enable_sub_player", "app_player_enable_sub2_player",
                "app_player_enable_sub3_player", "app_player_enable_sub4_player"}) {
            // Each of the four slots accepts another player as sub and refuses the main player
            // linked to itself.
            assertEquals(method, true, call(method, list(main, sub)));
            assertEquals(method, false, call(method, list(main, main)));
        }
        assertEquals(true, call("app_player_disable_sub_player", main));
    }

    @Test
    public void conversionsWriteTheirFiles() throws Exception {
        byte[] one = "first".getBytes(StandardCharsets.US_ASCII);
        byte[] two = "second".getBytes(StandardCharsets.US_ASCII);
        String a = file("a.ts", one).getPath();
        String b = file("b.ts", two).getPath();
        assertEquals(true, call("app_player_save_mp4", list(a, path("a.mp4"), 0, 640, 480, 8000)));
        // Here save_mp4 output is byte-for-byte the input, so the content check shows which file
        // was used.
        assertArrayEquals(one, Files.readAllBytes(new File(path("a.mp4")).toPath()));
        assertEquals(false, call("app_player_save_mp4", list(path("missing.ts"), path("m.mp4"), 0, 640, 480, 8000)));
        assertEquals(true, call("app_player_save_mp4_rate", list(a, path("rate.mp4"), 2.0)));
        assertEquals(true, call("app_player_ts_to_mp4_video", list(b, path("b.mp4"))));
        assertArrayEquals(two, Files.readAllBytes(new File(path("b.mp4")).toPath()));
        // Merging writes the inputs in list order, giving "firstsecond"; one missing input fails
        // the whole merge.
        assertEquals(true, call("app_player_merge_ts_files", list(list(a, b), 2, path("ab.ts"), 0)));
        assertEquals("firstsecond", new String(Files.readAllBytes(new File(path("ab.ts")).toPath()), StandardCharsets.US_ASCII));
        assertEquals(false, call("app_player_merge_ts_files", list(list(a, path("missing.ts")), 2, path("x.ts"), 0)));

        assertEquals(true, call("app_player_save_wave", list(a, path("a.wav"), 2, 16, 8000)));
        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(new File(path("a.wav")).toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // A standard 44-byte RIFF/WAVE header precedes the data.
        assertEquals(44 + one.length, wav.capacity());
        assertEquals("RIFF", new String(wav.array(), 0, 4, StandardCharsets.US_ASCII));
        assertEquals(2, wav.getShort(22));
        assertEquals(8000, wav.getInt(24));
        // Byte rate = 8000 samples/s × 2 channels × 16 bits / 8 = 32000, and offset 40 holds the
        // data length, 5 bytes.
        assertEquals(32000, wav.getInt(28));
        assertEquals(16, wav.getShort(34));
        assertEquals(one.length, wav.getInt(40));
    }

    @Test
    public void saveMp4ProgressReportsItsTaskUpTo100() throws Exception {
        String src = file("big.ts", new byte[10000]).getPath();
        listen();
        // The last argument, 9, is the task id echoed in every progress event.
        assertEquals(true, call("app_player_save_mp4_progress", list(src, path("big.mp4"), 0, 640, 480, 8000, 9)));
        assertEquals(10000, new File(path("big.mp4")).length());
        // More than one event shows progress arrives in steps, each as ["save_mp4_progress", 9,
        // percent], with the last percent at 100.
        assertTrue(events.size() > 1);
        for (List<?> event : events) {
            assertEquals("save_mp4_progress", event.get(0));
            assertEquals(9, event.get(1));
        }
        assertEquals(100, events.get(events.size() - 1).get(2));
    }

    @Test
    public void isFrontCameraIsTrueOnlyForTheFrontPosition() throws Exception {
        long id = create();
        // A new player is not front-facing; position 1 makes it front, 2 is refused and 0 turns it
        // back.
        assertEquals(false, call("isFrontCamera", list(id)));
        assertEquals(true, call("flip_camera", list(id, 1)));
        assertEquals(true, call("isFrontCamera", list(id)));
        assertEquals(false, call("flip_camera", list(id, 2)));
        assertEquals(true, call("flip_camera", list(id, 0)));
        assertEquals(false, call("isFrontCamera", list(id)));
        assertEquals(true, call("changeCameraFrameRate", list(id, 25)));
        // A frame rate of 0 is refused, while 25 is accepted.
        assertEquals(false, call("changeCameraFrameRate", list(id, 0)));
    }

    @Test
    public void clearRewindsAndANullIdAnswersFalse() throws Exception {
        long id = playing("clear.ts");
        // Moves the position to 30 so that clear has something to rewind.
        call("app_player_progress", list(id, 30));
        assertEquals(true, call("app_player_clear", list(id)));
        listen();
        call("app_player_start", id);
        // The first event after restarting reports position 0 in entry 4.
        assertEquals(0, events.get(0).get(4));
        // A null id answers false rather than failing the call.
        assertEquals(false, call("app_player_clear", list((Object) null)));
    }

    @Test
    public void destroyReleasesTheTextureAndForgetsTheId() throws Exception {
        long id = create();
        // Destroy releases the texture registered under the same id.
        assertEquals(true, call("app_player_destroy", id));
        assertTrue(textures.isReleased(id));
        // The player is forgotten, so start and a second destroy both fail.
        assertEquals(false, call("app_player_start", id));
        assertEquals(false, call("app_player_destroy", id));
    }

    @Test
    public void eventsArriveWhileListeningAndNoneAfterCancel() throws Exception {
        long id = create();
        call("app_player_source", list(id, 3, "rtsp://camera/1"));
        // Listening starts after source, so only the events of start are counted.
        listen();
        call("app_player_start", id);
        assertEquals(4, events.size());
        // A start emits four events, of 10, 7, 4 and 8 entries in that order, each led by the
        // player id.
        int[] sizes = {10, 7, 4, 8};
        for (int i = 0; i < 4; i++) {
            assertEquals(sizes[i], events.get(i).size());
            assertEquals(id, events.get(i).get(0));
        }
        // After cancel the sink is dropped, so a second start adds nothing.
        eventChannel.cancel(null);
        call("app_player_start", id);
        assertEquals(4, events.size());
    }

    @Test
    public void anUnknownMethodIsNotImplemented() throws Exception {
        // A name no handler knows gets notImplemented, not false.
        assertEquals(NOT_IMPLEMENTED, call("app_player_rewind", 0));
    }

    @Test
    public void detachUnhooksTheChannels() throws Exception {
        long id = create();
        call("app_player_source", list(id, 3, "rtsp://camera/1"));
        plugin.onDetachedFromEngine(binding);
        // With the handler unregistered, the messenger answers notImplemented.
        assertEquals(NOT_IMPLEMENTED, call("app_player_start", id));
        listen();
        // Calling the native callback directly while a listener exists produces no event, even
        // after idling the looper, because detach unhooked the event channel.
        plugin.app_player_head_info(id, 0, 640, 480);
        ShadowLooper.idleMainLooper();
        assertTrue(events.isEmpty());
    }

    /** Every handler answers false for an argument of the wrong shape, and for an unknown id. */
    @Test
    public void wrongShapesAndUnknownIdsAnswerFalse() throws Exception {
        // Five past the only created id, so no player has it.
        long id = create();
        long unknown = id + 5;
        // Shapes differ per method: start takes a bare id while stop_down takes a list, so each
        // entry is either a short list, the wrong container, a string id, or an unknown id.
        Object[][] calls = {
                {"app_player_change", list(id, 1)}, {"app_player_change", list(unknown, 1, 1)},
                {"app_player_source", list(id, 0)}, {"app_player_source", list(unknown, 3, "rtsp://a")},
                {"app_player_start", list(id)}, {"app_player_pause", list(id)}, {"app_player_resume", "0"},
                {"app_player_stop", list(id)}, {"app_player_stop", unknown}, {"app_player_start_voice", list(id)},
                {"app_player_stop_voice", list(id)}, {"app_player_start_record", list(id)},
                {"app_player_start_record", list(unknown, 8000)}, {"app_player_stop_record", list(id)},
                {"app_player_progress", list(id)}, {"app_player_progress", list(unknown, 1)},
                {"app_player_speed", list(id)}, {"app_player_speed", list(unknown, 1.0)},
                {"app_player_soundTouch", list(id)}, {"app_player_screenshot", list(id, path("s.ppm"), 4, 2)},
                {"app_player_screenshot", list(unknown, path("s.ppm"), 4, 2, 0.5, 0.5, 0)},
                {"app_player_save", id}, {"app_player_save", list(unknown, path("c.mp4"), 0, 5)},
                {"app_player_save_nvr", list(unknown, path("c.mp4"), 0, 5, 1)},
                {"app_player_start_down", list(id)}, {"app_player_start_down", list(unknown, path("d.ts"))},
                {"app_player_stop_down", id}, {"app_player_stop_down", list(unknown)},
                {"app_player_enable_sub_player", list(id, unknown)}, {"app_player_enable_sub2_player", list(id)},
                {"app_player_enable_sub3_player", list(unknown, id)}, {"app_player_enable_sub4_player", id},
                {"app_player_disable_sub_player", list(id)}, {"app_player_disable_sub_player", unknown},
                {"app_player_save_mp4", list("a", "b")}, {"app_player_save_mp4_progress", list("a", "b", 0, 1, 1, 1)},
                {"app_player_save_mp4_rate", list("a", "b")}, {"app_player_ts_to_mp4_video", list("a")},
                {"app_player_merge_ts_files", list(list("a"), 1, "b")}, {"app_player_save_wave", list("a", "b", 1)},
                {"flip_camera", list(id)}, {"flip_camera", list(unknown, 1)}, {"isFrontCamera", id},
                {"isFrontCamera", list(unknown)}, {"changeCameraFrameRate", list(unknown, 25)},
                {"app_player_clear", id}, {"app_player_clear", list(unknown)},
                {"app_player_destroy", list(id)}, {"app_player_destroy", unknown},
        };
        for (Object[] each : calls) {
            // The message names the method and arguments, so a failing entry can be told apart.
            assertEquals(each[0] + " " + each[1], false, call((String) each[0], each[1]));
        }
        // A well-formed change still succeeds, showing that none of the rejected calls touched the
        // player.
        assertEquals(true, call("app_player_change", list(id, 1, 1)));
    }
}
