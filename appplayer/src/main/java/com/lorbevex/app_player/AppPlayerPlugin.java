/*
 * Bridges Dart calls on the "app_player" method channel to native player handles from
 * AppPlayerApi, and sends native callbacks back to Dart over the "app_player/event" stream. Each
 * player is created together with a Flutter surface texture. That texture id is the key Dart uses
 * for every later call, and three maps hold the native handle, the SurfaceTexture and the registry
 * entry under it. Creation runs inline; every other call is queued onto one worker thread, so
 * native calls run one at a time in arrival order. Every reply and event is posted to the main
 * looper. onAttachedToEngine must run before any call, since it sets up the handler, the native
 * cache directory and the callback hookup.
 */
package com.lorbevex.app_player;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

import androidx.annotation.NonNull;

import com.lorbevex.AppPlayerApi;
import com.lorbevex.vp_log.VPLogApi;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;
import io.flutter.view.TextureRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * app_player
 */
public class AppPlayerPlugin implements FlutterPlugin, MethodCallHandler, EventChannel.StreamHandler, AppPlayerApi.AppPlayerProgress {

    //main
    private MethodChannel channel;
    /**
     * Stream channel for native callbacks. Its handler is this plugin, which keeps the sink passed
     * to onListen and drops it in onCancel.
     */
    private EventChannel eventChannel;

    //event
    private EventChannel.EventSink eventSink;

    /**
     * Texture registry from the engine binding, set on attach. app_player_create asks it for one
     * new surface texture per player.
     */
    private TextureRegistry textures;
    /**
     * Maps texture id to native player handle. An entry exists only after createPlayer returned a
     * non-zero handle, and only app_player_destroy removes a single one. Every per-player method
     * looks up here and answers false when the id is absent.
     */
    private final ConcurrentHashMap<Long, Long> players = new ConcurrentHashMap<>();
    /**
     * SurfaceTexture per texture id, filled and emptied in step with players.
     */
    private final ConcurrentHashMap<Long, SurfaceTexture> surfaceTextures = new ConcurrentHashMap<>();
    /**
     * Registry entry per texture id. It is kept so that app_player_destroy can release the texture
     * on the main thread after the native player is gone.
     */
    private final ConcurrentHashMap<Long, TextureRegistry.SurfaceTextureEntry> textureEntries = new ConcurrentHashMap<>();

    @Override
    public void onAttachedToEngine(@NonNull FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        // channel is logged before this method assigns it, so on a first attach the log shows
        // null.
        Log.d("flutter", "onAttachedToEngine: " + this.getClass().getName() + " channel: " + channel);
        //main
        channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "app_player");
        //init
        mainHandler = new Handler(Looper.getMainLooper());
        // The native library receives the app's cache directory before any player is created
        // through this plugin.
        AppPlayerApi.init(flutterPluginBinding.getApplicationContext().getCacheDir());
        // Native callbacks come to this instance's progress, gps, head, draw and save-progress
        // methods, each of which posts its event to the main looper.
        AppPlayerApi.setProgressCallback(this);
        // Method calls are delivered on the main thread, which is busy running this method, so
        // textures below is set before any create can be handled.
        channel.setMethodCallHandler(this);
        textures = flutterPluginBinding.getTextureRegistry();
        //event
        eventChannel = new EventChannel(flutterPluginBinding.getBinaryMessenger(), "app_player/event");
        // Events can only flow after Dart listens; until onListen supplies a sink, every callback
        // is skipped.
        eventChannel.setStreamHandler(this);
    }

    /**
     * The handlers are unhooked. The worker then stops and destroys the native players that are
     * still open, and ends; the textures go with the engine's registry.
     */
    @Override
    public void onDetachedFromEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
        // The handlers are cleared first so no new calls or listens reach this instance while the
        // cleanup below is queued.
        Log.d("flutter", "onDetachedFromEngine: " + this.getClass().getName());
        if (channel != null) {
            channel.setMethodCallHandler(null);
        }
        if (eventChannel != null) {
            eventChannel.setStreamHandler(null);
        }
        // Cleanup goes through the same worker, so it runs after every call already queued and
        // never alongside one.
        singleThreadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Each remaining player is stopped before it is destroyed, the same order
                // app_player_destroy uses.
                for (long player : players.values()) {
                    AppPlayerApi.stop(player);
                    AppPlayerApi.destroy(player);
                }
                // Clearing after the loop means any lookup that still reaches players later finds
                // no handle.
                players.clear();
            }
        });
        // shutdown lets the cleanup task and anything queued before it finish, but the executor
        // accepts no new tasks afterwards, so this instance cannot serve queued calls again.
        singleThreadExecutor.shutdown();
    }

    /**
     * One worker thread for all native calls except create. A single thread keeps the order Dart
     * sent: a start queued after a source runs only after setPlayerSource has returned, and a
     * destroy never overlaps a running stop.
     */
    final ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor();

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull Result result) {
        // Dispatches by method name. Create runs inline; every other known name wraps its handler
        // in a task for singleThreadExecutor, and that task later replies through mainResult.
        // onMethodCall itself returns at once without replying.
        switch (call.method) {
            case "app_player_create": {
                // Runs on the calling thread, so the new players entry is in place before any
                // later call from Dart is handled or queued.
                app_player_create(call.arguments, result);
            }
            break;
            case "app_player_change": {
                // Each case captures call and result in its task; the Result is answered from the
                // worker by way of mainResult, never here.
                singleThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        app_player_change(call.arguments, result);
                    }
                });
            }
            break;
            case "app_player_source": {
                // While setPlayerSource runs in this task, every later call from Dart waits behind
                // it in the queue.
                singleThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        app_player_source(call.arguments, result);
                    }
                });
            }
            break;
            case "app_player_start": {
                singleThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        app_player_start(call.arguments, result);
                    }
                });
            }
            break;
            case "app_player_start_voice": {
                singleThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        app_player_start_voice(call.arguments, result);
                    }
                });
            }
            break;
            case "app_player_start_record": {
                singleThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        app_player_start_record(call.arguments, result);
                    }
                });
            }
            break;
            case "app_player_progress": {
                singleThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        app_player_progress(call.arguments, result);
                    }
                });
            }
            break;
            case "app_player_pause": {
                singleThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        app_player_pause(call.arguments, result);
                    }
                });
            }
            break;
            case "app_player_resume": {
                singleThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        app_player_resume(call.arguments, result);
                    }
                });
            }
            break;
            case "app_player_stop": {
                singleThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        app_player_stop(call.arguments, result);
                    }
                });
            }
            break;
            case "app_player_stop_voice": {
                singleThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        app_player_stop_voice(call.arguments, result);
                    }
                });
            }
            break;
            case "app_player_stop_record": {
                singleThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        app_player_stop_record(call.arguments, result);
                    }
                });
            }
            break;
            case "app_player_screenshot": {
                singleThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        app_player_screenshot(call.arguments, result);
                    }
                });
            }
            break;
            case "app_player_soundTouch": {
                singleThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        app_player_soundTouch(call.arguments, result);
                    }
                });
            }
            break;
            case "app_player_save": {
                singleThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        app_player_save(call.arguments, result);
                    }
                });
            }
            break;
            case "app_player_save_nvr": {
                singleThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        app_player_save_nvr(call.arguments, result);
                    }
                });
            }
            break;
            case "app_player_start_down": {
                singleThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        app_player_start_down(call.arguments, result);
                    }
                });
            }
            break;
            case "app_player_stop_down": {
                singleThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        app_player_stop_down(call.arguments, result);
                    }
                });
            }
            break;
            case "app_player_enable_sub_player": {
                singleThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        app_player_enable_sub_player(call.arguments, result);
                    }
                });
            }
            break;
            case "app_player_enable_sub2_player": {
                singleThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        app_player_enable_sub2_player(call.arguments, result);
                    }
                });
            }
            break;
            case "app_player_enable_sub3_player": {
                singleThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        app_player_enable_sub3_player(call.arguments, result);
                    }
                });
            }
            break;
            case "app_player_enable_sub4_player": {
                singleThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        app_player_enable_sub4_player(call.arguments, result);
                    }
                });
            }
            break;
            case "app_player_disable_sub_player": {
                singleThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        app_player_disable_sub_player(call.arguments, result);
                    }
                });
            }
            break;
            case "app_player_save_mp4": {
                singleThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        app_player_save_mp4(call.arguments, result);
                    }
                });
            }
            break;
            case "app_player_save_mp4_progress": {
                singleThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        app_player_save_mp4_progress(call.arguments, result);
                    }
                });
            }
            break;
            case "app_player_save_mp4_rate": {
                singleThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        app_player_save_mp4_rate(call.arguments, result);
                    }
                });
            }
            break;
            case "app_player_ts_to_mp4_video": {
                singleThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        app_player_ts_to_mp4_video(call.arguments, result);
                    }
                });
            }
            break;
            case "app_player_merge_ts_files": {
                singleThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        app_player_merge_ts_files(call.arguments, result);
                    }
                });
            }
            break;
            case "app_player_save_wave": {
                singleThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        app_player_save_wave(call.arguments, result);
                    }
                });
            }
            break;
            case "app_player_speed": {
                singleThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        app_player_speed(call.arguments, result);
                    }
                });
            }
            break;
            case "app_player_destroy": {
                // Destroy is queued like the rest, so calls sent before it for the same id still
                // find the player; calls sent after it answer false.
                singleThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        app_player_destroy(call.arguments, result);
                    }
                });
            }
            break; //推流
            // These three camera names lack the app_player_ prefix, so Dart must send them exactly
            // as written here, yet they go through the same worker.
            case "flip_camera": {
                singleThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        app_player_flip_camera(call.arguments, result);
                    }
                });
            }
            break;
            case "isFrontCamera": {
                singleThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        app_player_IsFront(call.arguments, result);
                    }
                });
            }
            break;
            case "changeCameraFrameRate": {
                singleThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        app_player_changeCameraSourceVideoFrame(call.arguments, result);
                    }
                });
            }
            break;
            case "app_player_clear": {
                // Cache clearing is queued as well, so it runs after any start or source change
                // sent earlier.
                singleThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        app_player_clear(call.arguments, result);
                    }
                });
            }
            break;
            default: {
                // Unknown names are answered directly on the calling thread, not through
                // mainResult.
                result.notImplemented();
            }
            break;
        }
    }


    void app_player_create(Object arguments, Result result) {
        // The reply is always this map with result, textureId and playerId; on any failure it
        // keeps false and zero ids.
        HashMap<String, Object> mapResult = new HashMap<String, Object>();
        mapResult.put("result", false);
        mapResult.put("textureId", 0);
        mapResult.put("playerId", 0);
        // Arguments must be a four-element list: width, height, audio rate and a hardware value,
        // each read through Number so Dart ints arrive as Integer or Long alike.
        if (arguments instanceof ArrayList == false) {
            mainResult(result, mapResult);
            return;
        }
        ArrayList array = (ArrayList) arguments;
        if (array.size() != 4) {
            mainResult(result, mapResult);
            return;
        }
        int width = ((Number) array.get(0)).intValue();
        int height = ((Number) array.get(1)).intValue();
        int audioRate = ((Number) array.get(2)).intValue();
        int hardware = ((Number) array.get(3)).intValue();
        // The texture is created before the native player. If createPlayer returns 0, this entry
        // is not stored in textureEntries and is released here with its surface.
        TextureRegistry.SurfaceTextureEntry textureEntry = textures.createSurfaceTexture();
        // The registry id serves as the key in all three maps and as the only id Dart receives for
        // later calls.
        long textureId = textureEntry.id();
        SurfaceTexture surfaceTexture = textureEntry.surfaceTexture();
        // The Surface wraps the SurfaceTexture so the native player can render frames that Flutter
        // shows as texture textureId.
        Surface surface = new Surface(surfaceTexture);
        // A zero handle is treated as failure; any other value is stored as the player.
        long player = AppPlayerApi.createPlayer(textureId, surface, width, height, audioRate, hardware);
        if (player == 0) {
            surface.release();
            textureEntry.release();
            mainResult(result, mapResult);
            return;
        }
        // The three maps are filled only after success, so a failed create leaves nothing in them
        // and no registered texture.
        players.put(textureId, player);
        surfaceTextures.put(textureId, surfaceTexture);
        textureEntries.put(textureId, textureEntry);
        mapResult.put("result", true);
        // Both ids are boxed as Long; a later call with either value must pass the textureId,
        // because the maps are keyed by it.
        mapResult.put("textureId", Long.valueOf(textureId));
        mapResult.put("playerId", Long.valueOf(player));
        mainResult(result, mapResult);
    }

    void app_player_change(Object arguments, Result result) {
        if (arguments instanceof ArrayList == false) {
            mainResult(result, false);
            return;
        }
        ArrayList array = (ArrayList) arguments;
        // Expects [textureId, width, height]; any other length answers false without touching the
        // player.
        if (array.size() != 3) {
            mainResult(result, false);
            return;
        }
        long textureId = ((Number) array.get(0)).longValue();
        int texture_width = ((Number) array.get(1)).intValue();
        int texture_height = ((Number) array.get(2)).intValue();
        if (players.containsKey(textureId) == false) {
            mainResult(result, false);
            return;
        }
        long player = players.get(textureId).longValue();
        // changeSize gives no result that is checked, so the reply is true whenever the id is
        // known.
        AppPlayerApi.changeSize(player, texture_width, texture_height);
        //回调
        mainResult(result, true);
    }

    void app_player_source(Object arguments, Result result) {
        if (arguments instanceof ArrayList == false) {
            mainResult(result, false);
            return;
        }
        ArrayList array = (ArrayList) arguments;
        // Needs at least texture id, source type and source value; any further elements are
        // ignored.
        if (array.size() < 3) {
            mainResult(result, false);
            return;
        }
        long textureId = ((Number) array.get(0)).longValue();
        int source_type = ((Number) array.get(1)).intValue();
        Object source_object = array.get(2);
        // At most one of these four is set below, chosen by the Java type of the value; the others
        // stay null or 0 and are passed to the native calls as they are.
        String source_str = null;
        long source_long = 0;
        String[] source_strs = null;
        long[] source_longs = null;
        // A single string or number is taken whatever the source type says.
        if (source_object instanceof String) {
            source_str = (String) source_object;
        } else if (source_object instanceof Number) {
            source_long = ((Number) source_object).longValue();
        } else if (source_object instanceof ArrayList) {
            // A list is read as strings only for the network type and as longs for the card,
            // timeline and local types. For any other type all four stay empty. Example: [3, 7]
            // with the card type becomes source_longs {3, 7}.
            if (source_type == AppPlayerApi.AppPlayerSourceType.AppPlayerNetworkSource.ordinal()) {
                ArrayList<String> stringArrayList = (ArrayList<String>) source_object;
                source_strs = new String[stringArrayList.size()];
                for (int i = 0; i < stringArrayList.size(); i++) {
                    source_strs[i] = stringArrayList.get(i);
                }
            } else if (source_type == AppPlayerApi.AppPlayerSourceType.AppPlayerCardSource.ordinal()) {
                // Elements may arrive as Integer or Long, so each goes through Number.longValue.
                ArrayList<Number> longArrayList = (ArrayList<Number>) source_object;
                source_longs = new long[longArrayList.size()];
                for (int i = 0; i < longArrayList.size(); i++) {
                    source_longs[i] = longArrayList.get(i).longValue();
                }
            } else if (source_type == AppPlayerApi.AppPlayerSourceType.AppPlayerTimeLineSource.ordinal()) {
                ArrayList<Number> longArrayList = (ArrayList<Number>) source_object;
                source_longs = new long[longArrayList.size()];
                for (int i = 0; i < longArrayList.size(); i++) {
                    source_longs[i] = longArrayList.get(i).longValue();
                }
            } else if (source_type == AppPlayerApi.AppPlayerSourceType.AppPlayerLocalSource.ordinal()) {
                ArrayList<Number> longArrayList = (ArrayList<Number>) source_object;
                source_longs = new long[longArrayList.size()];
                for (int i = 0; i < longArrayList.size(); i++) {
                    source_longs[i] = longArrayList.get(i).longValue();
                }
            }
        }
        // The id is checked only after the value is decoded; an unknown id answers false without
        // any player being stopped.
        if (players.containsKey(textureId) == false) {
            mainResult(result, false);
            return;
        }
        // Before the new source is set, every registered player, this one included, is asked
        // through checkPlayerSource whether it matches this source, and each one that answers true
        // is stopped. The keys are copied into an array first so the walk works on a snapshot
        // while create may add entries.
        Object[] keyArray = players.keySet().toArray();
        for (Object key : keyArray) {
            if (!(key instanceof Long)) {
                continue;
            }
            // A key with no value is skipped, both here and by the null check below.
            if (!players.containsKey(key)) {
                continue;
            }
            Long player = players.get(key);
            if (player == null) {
                continue;
            }
            if (AppPlayerApi.checkPlayerSource(player, source_type, source_str, source_strs, source_long, source_longs)) {
                AppPlayerApi.stop(player);
                Log.d("app_player", "has device live player["+player+"] need stop");
            }
        }
        // Looked up again after the walk; a missing entry answers false.
        Long player = players.get(textureId);
        if (player == null){
            mainResult(result, false);
            return;
        }
        // The target is stopped before its source changes, whatever the check above found. The
        // reply is setPlayerSource's result, and no start follows here.
        AppPlayerApi.stop(player);
        boolean ok = AppPlayerApi.setPlayerSource(player, source_type, source_str, source_strs, source_long, source_longs);
        mainResult(result, ok);
    }

    void app_player_start(Object arguments, Result result) {
        // Single-id calls such as start, voice, pause, resume, stop and destroy take the bare
        // texture id as the argument, not a list.
        if (arguments instanceof Number == false) {
            mainResult(result, false);
            return;
        }
        long textureId = ((Number) arguments).longValue();
        if (players.containsKey(textureId) == false) {
            mainResult(result, false);
            return;
        }
        long player = players.get(textureId).longValue();
        // The reply is the native boolean, passed through unchanged.
        boolean ok = AppPlayerApi.start(player);
        mainResult(result, ok);
    }

    void app_player_start_voice(Object arguments, Result result) {
        if (arguments instanceof Number == false) {
            mainResult(result, false);
            return;
        }
        long textureId = ((Number) arguments).longValue();
        if (players.containsKey(textureId) == false) {
            mainResult(result, false);
            return;
        }
        long player = players.get(textureId).longValue();
        // Same shape as start: a bare id, then the native boolean as the reply.
        boolean ok = AppPlayerApi.startVoice(player);
        mainResult(result, ok);
    }

    void app_player_start_record(Object arguments, Result result) {
        if (arguments instanceof ArrayList == false) {
            mainResult(result, false);
            return;
        }
        ArrayList array = (ArrayList) arguments;
        // Expects [textureId, encoderValue]; encoderValue goes to startVoiceRecord unchanged.
        if (array.size() != 2) {
            mainResult(result, false);
            return;
        }
        long textureId = ((Number) array.get(0)).longValue();
        int encoderValue = ((Number) array.get(1)).intValue();
        if (players.containsKey(textureId) == false) {
            mainResult(result, false);
            return;
        }
        long player = players.get(textureId).longValue();
        boolean ok = AppPlayerApi.startVoiceRecord(player, encoderValue);
        mainResult(result, ok);
    }

    void app_player_progress(Object arguments, Result result) {
        if (arguments instanceof ArrayList == false) {
            mainResult(result, false);
            return;
        }
        ArrayList array = (ArrayList) arguments;
        // Needs at least [textureId, progress]. A third element sets channel_id and a fourth sets
        // nSyncFlags; both are 0 otherwise. Example: [5, 120] calls setProgress(player, 120, 0,
        // 0), while [5, 120, 2] gives channel 2 and flags 0.
        if (array.size() < 2) {
            mainResult(result, false);
            return;
        }
        long textureId = ((Number) array.get(0)).longValue();
        int progress = ((Number) array.get(1)).intValue();
        if (players.containsKey(textureId) == false) {
            mainResult(result, false);
            return;
        }
        int nSyncFlags = 0;
        int channel_id = 0;
        if (array.size() > 2)
            channel_id = ((Number) array.get(2)).intValue();
        if (array.size() > 3)
            nSyncFlags = ((Number) array.get(3)).intValue();
        long player = players.get(textureId).longValue();
        boolean ok = AppPlayerApi.setProgress(player, progress, channel_id, nSyncFlags);
        mainResult(result, ok);
    }

    void app_player_pause(Object arguments, Result result) {
        if (arguments instanceof Number == false) {
            mainResult(result, false);
            return;
        }
        long textureId = ((Number) arguments).longValue();
        if (players.containsKey(textureId) == false) {
            mainResult(result, false);
            return;
        }
        long player = players.get(textureId).longValue();
        // Pause and resume only forward to the native player; the maps are not touched.
        boolean ok = AppPlayerApi.pause(player);
        mainResult(result, ok);
    }

    void app_player_resume(Object arguments, Result result) {
        if (arguments instanceof Number == false) {
            mainResult(result, false);
            return;
        }
        long textureId = ((Number) arguments).longValue();
        if (players.containsKey(textureId) == false) {
            mainResult(result, false);
            return;
        }
        long player = players.get(textureId).longValue();
        boolean ok = AppPlayerApi.resume(player);
        mainResult(result, ok);
    }

    void app_player_stop(Object arguments, Result result) {
        if (arguments instanceof Number == false) {
            mainResult(result, false);
            return;
        }
        long textureId = ((Number) arguments).longValue();
        if (players.containsKey(textureId) == false) {
            mainResult(result, false);
            return;
        }
        long player = players.get(textureId).longValue();
        // Stop leaves the player and its texture registered, so the same id can take a new source
        // or start again; only app_player_destroy unregisters it.
        boolean ok = AppPlayerApi.stop(player);
        mainResult(result, ok);
    }

    void app_player_stop_voice(Object arguments, Result result) {
        if (arguments instanceof Number == false) {
            mainResult(result, false);
            return;
        }
        long textureId = ((Number) arguments).longValue();
        if (players.containsKey(textureId) == false) {
            mainResult(result, false);
            return;
        }
        long player = players.get(textureId).longValue();
        // Voice and record stops take the bare id and report the native boolean.
        boolean ok = AppPlayerApi.stopVoice(player);
        mainResult(result, ok);
    }

    void app_player_stop_record(Object arguments, Result result) {
        if (arguments instanceof Number == false) {
            mainResult(result, false);
            return;
        }
        long textureId = ((Number) arguments).longValue();
        if (players.containsKey(textureId) == false) {
            mainResult(result, false);
            return;
        }
        long player = players.get(textureId).longValue();
        boolean ok = AppPlayerApi.stopVoiceRecord(player);
        mainResult(result, ok);
    }

    void app_player_screenshot(Object arguments, Result result) {
        if (arguments instanceof ArrayList == false) {
            mainResult(result, false);
            return;
        }
        ArrayList array = (ArrayList) arguments;
        // Exactly seven elements: id, file path, output width and height, two percentage values
        // and sub. The percentages go through Number.floatValue, so a Dart double or int both
        // work.
        if (array.size() != 7) {
            mainResult(result, false);
            return;
        }
        long textureId = ((Number) array.get(0)).longValue();
        String filePath = (String) array.get(1);
        int screenshot_width = ((Number) array.get(2)).intValue();
        int screenshot_height = ((Number) array.get(3)).intValue();
        float width_percent = ((Number) array.get(4)).floatValue();
        float height_percent = ((Number) array.get(5)).floatValue();
        int sub = ((Number) array.get(6)).intValue();
        if (players.containsKey(textureId) == false) {
            mainResult(result, false);
            return;
        }
        long player = players.get(textureId).longValue();
        boolean ok = AppPlayerApi.screenshot(player, filePath, screenshot_width, screenshot_height, width_percent, height_percent, sub);
        mainResult(result, ok);
    }

    void app_player_soundTouch(Object arguments, Result result) {
        if (arguments instanceof ArrayList == false) {
            mainResult(result, false);
            return;
        }
        ArrayList array = (ArrayList) arguments;
        if (array.size() != 2) {
            mainResult(result, false);
            return;
        }
        long textureId = ((Number) array.get(0)).longValue();
        // The soundTouch value is passed as an int without range checks here.
        int soundTouch = ((Number) array.get(1)).intValue();
        if (players.containsKey(textureId) == false) {
            mainResult(result, false);
            return;
        }
        long player = players.get(textureId).longValue();
        boolean ok = AppPlayerApi.setSoundTouch(player, soundTouch);
        mainResult(result, ok);
    }

    void app_player_save(Object arguments, Result result) {
        if (arguments instanceof ArrayList == false) {
            mainResult(result, false);
            return;
        }
        ArrayList array = (ArrayList) arguments;
        if (array.size() != 4) {
            mainResult(result, false);
            return;
        }
        long textureId = ((Number) array.get(0)).longValue();
        String path = (String) array.get(1);
        int start_pos = ((Number) array.get(2)).intValue();
        int end_pos = ((Number) array.get(3)).intValue();
        if (players.containsKey(textureId) == false) {
            mainResult(result, false);
            return;
        }
        long player = players.get(textureId).longValue();
        // The reply here is the native int state, while bad arguments or an unknown id reply
        // false, so the Dart side receives either an int or a boolean.
        int nState = AppPlayerApi.save(player, path, start_pos, end_pos);
        mainResult(result, nState);
    }

    void app_player_save_nvr(Object arguments, Result result) {
        if (arguments instanceof ArrayList == false) {
            mainResult(result, false);
            return;
        }
        ArrayList array = (ArrayList) arguments;
        if (array.size() != 5) {
            mainResult(result, false);
            return;
        }
        long textureId = ((Number) array.get(0)).longValue();
        String path = (String) array.get(1);
        int start_pos = ((Number) array.get(2)).intValue();
        int end_pos = ((Number) array.get(3)).intValue();
        // channel_map is the fifth element and the only difference from app_player_save; the reply
        // again is the native int state.
        int channel_map = ((Number) array.get(4)).intValue();
        if (players.containsKey(textureId) == false) {
            mainResult(result, false);
            return;
        }
        long player = players.get(textureId).longValue();
        int nState = AppPlayerApi.saveNVR(player, path, start_pos, end_pos, channel_map);
        mainResult(result, nState);
    }

    void app_player_start_down(Object arguments, Result result) {
        if (arguments instanceof ArrayList == false) {
            mainResult(result, false);
            return;
        }
        ArrayList array = (ArrayList) arguments;
        if (array.size() != 2) {
            mainResult(result, false);
            return;
        }
        long textureId = ((Number) array.get(0)).longValue();
        // Expects [textureId, path]; the path goes to startDown unchanged.
        String downloadFilePath = (String) array.get(1);
        if (players.containsKey(textureId) == false) {
            mainResult(result, false);
            return;
        }
        long player = players.get(textureId).longValue();
        boolean ok = AppPlayerApi.startDown(player, downloadFilePath);
        mainResult(result, ok);
    }

    void app_player_stop_down(Object arguments, Result result) {
        if (arguments instanceof ArrayList == false) {
            mainResult(result, false);
            return;
        }
        ArrayList array = (ArrayList) arguments;
        // Unlike stop, this takes a one-element list holding the id rather than a bare number.
        if (array.size() != 1) {
            mainResult(result, false);
            return;
        }
        long textureId = ((Number) array.get(0)).longValue();
        if (players.containsKey(textureId) == false) {
            mainResult(result, false);
            return;
        }
        long player = players.get(textureId).longValue();
        boolean ok = AppPlayerApi.stopDown(player);
        mainResult(result, ok);
    }

    void app_player_speed(Object arguments, Result result) {
        if (arguments instanceof ArrayList == false) {
            mainResult(result, false);
            return;
        }
        ArrayList array = (ArrayList) arguments;
        if (array.size() != 2) {
            mainResult(result, false);
            return;
        }
        long textureId = ((Number) array.get(0)).longValue();
        // The speed is read as a double, so an int from Dart works as well.
        double speedValue = ((Number) array.get(1)).doubleValue();
        if (players.containsKey(textureId) == false) {
            mainResult(result, false);
            return;
        }
        long player = players.get(textureId).longValue();
        boolean ok = AppPlayerApi.speed(player, speedValue);
        mainResult(result, ok);
    }

    void app_player_enable_sub_player(Object arguments, Result result) {
        if (arguments instanceof ArrayList == false) {
            mainResult(result, false);
            return;
        }
        ArrayList array = (ArrayList) arguments;
        if (array.size() != 2) {
            mainResult(result, false);
            return;
        }
        long textureId = ((Number) array.get(0)).longValue();
        long sub_textureId = ((Number) array.get(1)).longValue();
        if (players.containsKey(textureId) == false) {
            mainResult(result, false);
            return;
        }
        // Both ids must be registered. The main and sub handles are both looked up by texture id,
        // so a sub player is itself a created player with its own texture.
        if (players.containsKey(sub_textureId) == false) {
            mainResult(result, false);
            return;
        }
        long player = players.get(textureId).longValue();
        long sub_player = players.get(sub_textureId).longValue();
        // Which player serves as the sub of which is left to enableSubPlayer; this method only
        // turns the two ids into handles.
        boolean ok = AppPlayerApi.enableSubPlayer(player, sub_player);
        mainResult(result, ok);
    }

    void app_player_enable_sub2_player(Object arguments, Result result) {
        if (arguments instanceof ArrayList == false) {
            mainResult(result, false);
            return;
        }
        ArrayList array = (ArrayList) arguments;
        if (array.size() != 2) {
            mainResult(result, false);
            return;
        }
        long textureId = ((Number) array.get(0)).longValue();
        long sub_textureId = ((Number) array.get(1)).longValue();
        if (players.containsKey(textureId) == false) {
            mainResult(result, false);
            return;
        }
        if (players.containsKey(sub_textureId) == false) {
            mainResult(result, false);
            return;
        }
        long player = players.get(textureId).longValue();
        long sub2_player = players.get(sub_textureId).longValue();
        // Same shape as app_player_enable_sub_player, calling enableSub2Player.
        boolean ok = AppPlayerApi.enableSub2Player(player, sub2_player);
        mainResult(result, ok);
    }

    void app_player_enable_sub3_player(Object arguments, Result result) {
        if (arguments instanceof ArrayList == false) {
            mainResult(result, false);
            return;
        }
        ArrayList array = (ArrayList) arguments;
        if (array.size() != 2) {
            mainResult(result, false);
            return;
        }
        long textureId = ((Number) array.get(0)).longValue();
        long sub_textureId = ((Number) array.get(1)).longValue();
        if (players.containsKey(textureId) == false) {
            mainResult(result, false);
            return;
        }
        if (players.containsKey(sub_textureId) == false) {
            mainResult(result, false);
            return;
        }
        long player = players.get(textureId).longValue();
        long sub3_player = players.get(sub_textureId).longValue();
        // Same shape as app_player_enable_sub_player, calling enableSub3Player.
        boolean ok = AppPlayerApi.enableSub3Player(player, sub3_player);
        mainResult(result, ok);
    }

    void app_player_enable_sub4_player(Object arguments, Result result) {
        if (arguments instanceof ArrayList == false) {
            mainResult(result, false);
            return;
        }
        ArrayList array = (ArrayList) arguments;
        if (array.size() != 2) {
            mainResult(result, false);
            return;
        }
        long textureId = ((Number) array.get(0)).longValue();
        long sub_textureId = ((Number) array.get(1)).longValue();
        if (players.containsKey(textureId) == false) {
            mainResult(result, false);
            return;
        }
        if (players.containsKey(sub_textureId) == false) {
            mainResult(result, false);
            return;
        }
        long player = players.get(textureId).longValue();
        long sub4_player = players.get(sub_textureId).longValue();
        // Same shape as app_player_enable_sub_player, calling enableSub4Player.
        boolean ok = AppPlayerApi.enableSub4Player(player, sub4_player);
        mainResult(result, ok);
    }

    void app_player_disable_sub_player(Object arguments, Result result) {
        if (arguments instanceof Number == false) {
            mainResult(result, false);
            return;
        }
        // Takes only the main player's bare id; no sub id is passed to disableSubPlayer.
        long textureId = ((Number) arguments).longValue();
        if (players.containsKey(textureId) == false) {
            mainResult(result, false);
            return;
        }
        long player = players.get(textureId).longValue();
        boolean ok = AppPlayerApi.disableSubPlayer(player);
        mainResult(result, ok);
    }

    void app_player_save_mp4(Object arguments, Result result) {
        if (arguments instanceof ArrayList == false) {
            mainResult(result, false);
            return;
        }
        ArrayList array = (ArrayList) arguments;
        // Works on files rather than a registered player, so no texture id is checked. It expects
        // six elements: source, destination, sub-player flag, output width, output height and
        // audio rate.
        if (array.size() != 6) {
            mainResult(result, false);
            return;
        }
        String srcFilePath = (String) array.get(0);
        String destFilePath = (String) array.get(1);
        int withSubPlayer = ((Number) array.get(2)).intValue();
        int outWidth = ((Number) array.get(3)).intValue();
        int outHeight = ((Number) array.get(4)).intValue();
        int audioRate = ((Number) array.get(5)).intValue();
        boolean ok = AppPlayerApi.saveMP4(srcFilePath, destFilePath, withSubPlayer, outWidth, outHeight, audioRate);
        mainResult(result, ok);
    }

    void app_player_save_mp4_progress(Object arguments, Result result) {
        if (arguments instanceof ArrayList == false) {
            mainResult(result, false);
            return;
        }
        ArrayList array = (ArrayList) arguments;
        if (array.size() != 7) {
            mainResult(result, false);
            return;
        }
        String srcFilePath = (String) array.get(0);
        String destFilePath = (String) array.get(1);
        int withSubPlayer = ((Number) array.get(2)).intValue();
        int outWidth = ((Number) array.get(3)).intValue();
        int outHeight = ((Number) array.get(4)).intValue();
        int audioRate = ((Number) array.get(5)).intValue();
        // task_id, the seventh element, is chosen by the caller and handed to the native call;
        // events from onSaveMp4Progress carry a task id alongside the progress.
        int task_id = ((Number) array.get(6)).intValue();
        boolean ok = AppPlayerApi.saveMP4Progress(srcFilePath, destFilePath, withSubPlayer, outWidth, outHeight, audioRate, task_id);
        mainResult(result, ok);
    }

    void app_player_save_mp4_rate(Object arguments, Result result) {
        if (arguments instanceof ArrayList == false) {
            mainResult(result, false);
            return;
        }
        ArrayList array = (ArrayList) arguments;
        if (array.size() != 3) {
            mainResult(result, false);
            return;
        }
        String srcFilePath = (String) array.get(0);
        String destFilePath = (String) array.get(1);
        // The rate is read as a double; this conversion also works on files only, with no player
        // lookup.
        double videoRate = ((Number) array.get(2)).doubleValue();
        boolean ok = AppPlayerApi.saveMP4Rate(srcFilePath, destFilePath, videoRate);
        mainResult(result, ok);
    }

    void app_player_ts_to_mp4_video(Object arguments, Result result) {
        if (arguments instanceof ArrayList == false) {
            mainResult(result, false);
            return;
        }
        ArrayList array = (ArrayList) arguments;
        if (array.size() != 2) {
            mainResult(result, false);
            return;
        }
        String srcFilePath = (String) array.get(0);
        String destFilePath = (String) array.get(1);
        // Two paths in, the native boolean out.
        boolean ok = AppPlayerApi.tsToMP4(srcFilePath, destFilePath);
        mainResult(result, ok);
    }

    void app_player_merge_ts_files(Object arguments, Result result) {
        if (arguments instanceof ArrayList == false) {
            mainResult(result, false);
            return;
        }
        ArrayList array = (ArrayList) arguments;
        // Four elements are required, but only index 0 (the file list), 2 (destination) and 3
        // (file type) are read; index 1 is skipped.
        if (array.size() != 4) {
            mainResult(result, false);
            return;
        }
        ArrayList<String> stringArrayList = (ArrayList<String>) array.get(0);
        // The list is copied into a String array for the native call, and count is its length;
        // three files give count 3.
        String[] source_strs = new String[stringArrayList.size()];
        for (int i = 0; i < stringArrayList.size(); i++) {
            source_strs[i] = stringArrayList.get(i);
        }
        int count = stringArrayList.size();
        String destFilePath = (String) array.get(2);
        int fileType = ((Number) array.get(3)).intValue();
        boolean ok = AppPlayerApi.mergeTSFiles(source_strs, count, destFilePath, fileType);
        mainResult(result, ok);
    }

    void app_player_save_wave(Object arguments, Result result) {
        if (arguments instanceof ArrayList == false) {
            mainResult(result, false);
            return;
        }
        ArrayList array = (ArrayList) arguments;
        if (array.size() != 5) {
            mainResult(result, false);
            return;
        }
        String srcFilePath = (String) array.get(0);
        String destFilePath = (String) array.get(1);
        // Channels, sample format and sample rate are passed as ints in that order, with no range
        // check here.
        int destChannels = ((Number) array.get(2)).intValue();
        int destSampleFormat = ((Number) array.get(3)).intValue();
        int destSampleRate = ((Number) array.get(4)).intValue();
        boolean ok = AppPlayerApi.saveWAVE(srcFilePath, destFilePath, destChannels, destSampleFormat, destSampleRate);
        mainResult(result, ok);
    }

    void app_player_flip_camera(Object arguments, Result result) {
        if (arguments instanceof ArrayList == false) {
            mainResult(result, false);
            return;
        }
        ArrayList array = (ArrayList) arguments;
        if (array.size() != 2) {
            mainResult(result, false);
            return;
        }
        // The list is [textureId, mode]; mode is read first but used only after the id check
        // passes.
        int futureMode = ((Number) array.get(1)).intValue();
        long textureId = ((Number) array.get(0)).longValue();
        if (players.containsKey(textureId) == false) {
            mainResult(result, false);
            return;
        }
        long player = players.get(textureId).longValue();
        boolean ok = AppPlayerApi.switchCamera(player, futureMode);
        mainResult(result, ok);
    }

    void app_player_IsFront(Object arguments, Result result) {
        if (arguments instanceof ArrayList == false) {
            mainResult(result, false);
            return;
        }
        ArrayList array = (ArrayList) arguments;
        if (array.size() != 1) {
            mainResult(result, false);
            return;
        }
        long textureId = ((Number) array.get(0)).longValue();
        if (players.containsKey(textureId) == false) {
            mainResult(result, false);
            return;
        }
        long player = players.get(textureId).longValue();
        // The player handle comes from the same map as every other call, so the id must belong to
        // a created player.
        int isFront = AppPlayerApi.getCameraPosition(player); //1 前置 ， 0 后置
        // Any other value, including failure codes, answers false, and an unknown id also answers
        // false, so false alone does not tell an error from a rear camera.
        mainResult(result, isFront == 1);
    }

    void app_player_changeCameraSourceVideoFrame(Object arguments, Result result) {
        if (arguments instanceof ArrayList == false) {
            mainResult(result, false);
            return;
        }
        ArrayList array = (ArrayList) arguments;
        if (array.size() != 2) {
            mainResult(result, false);
            return;
        }
        // Expects [textureId, fps]; fps goes to changeCameraSourceVideoFrame as an int.
        int fps = ((Number) array.get(1)).intValue();
        long textureId = ((Number) array.get(0)).longValue();
        if (players.containsKey(textureId) == false) {
            mainResult(result, false);
            return;
        }
        long player = players.get(textureId).longValue();
        boolean ok = AppPlayerApi.changeCameraSourceVideoFrame(player, fps);
        mainResult(result, ok);
    }

    /**
     * Tears down one player. The native player is destroyed whatever stop answers. The map entries
     * and the texture are dropped either way, so the texture id becomes unknown to every later
     * call.
     */
    void app_player_destroy(Object arguments, Result result) {
        if (arguments instanceof Number == false) {
            mainResult(result, false);
            return;
        }
        long textureId = ((Number) arguments).longValue();
        if (players.containsKey(textureId) == false) {
            mainResult(result, false);
            return;
        }
        long player = players.get(textureId).longValue();
        boolean ok = AppPlayerApi.stop(player);
        AppPlayerApi.destroy(player);
        // Removing from players first makes any call queued after this one answer false for the
        // id.
        players.remove(textureId);
        surfaceTextures.remove(textureId);
        TextureRegistry.SurfaceTextureEntry textureEntry = textureEntries.get(textureId);
        textureEntries.remove(textureId);
        if (textureEntry != null) {
            // The release is posted to the main looper before the reply, and the handler runs
            // posts in order, so Dart gets the reply only after the texture release has run.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    textureEntry.release();
                }
            });

        }
        //回调
        mainResult(result, ok);
    }

    void app_player_clear(Object arguments, Result result) {
        if (arguments instanceof ArrayList == false) {
            mainResult(result, false);
            return;
        }
        ArrayList arrayList = (ArrayList)arguments;
        if (arrayList.size() != 1) {
            mainResult(result, false);
            return;
        }
        // Element 0 is read as a Number; a null element answers false.
        Number value = (Number)arrayList.get(0);
        if (value == null) {
            mainResult(result, false);
            return;
        }
        long textureId = value.longValue();
        if (players.containsKey(textureId) == false) {
            mainResult(result, false);
            return;
        }
        long player = players.get(textureId).longValue();
        // clearCache acts on the native player only; the texture and map entries stay in place.
        boolean ok = AppPlayerApi.clearCache(player);
        mainResult(result, ok);
    }

    /**
     * Main-looper handler set in onAttachedToEngine. Every reply, texture release and event goes
     * through it, so it must exist before any call arrives.
     */
    private Handler mainHandler;

    private void mainResult(Result result, Object object) {
        // Handlers run on the worker, but Flutter expects replies on the platform thread, so each
        // success is posted there. Each Result may be answered once, and every branch above calls
        // this method exactly one time before returning.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                result.success(object);
            }
        });
    }

    @Override
    public void app_player_progress(long textureId, int total_duration, int play_duration,
                                    int cache_progress, int loading_status, int velocity, int focal,
                                    int version, long timestamp, long mainFrameCount) {
        //回调
        if (eventSink != null) {
            // The list carries ten values in this order: id, total, played, cache, loading status,
            // velocity, focal, version, timestamp, frame count. The capacity 9 is only an initial
            // size, and the list grows.
            ArrayList<Object> arrayList = new ArrayList<Object>(9);
            arrayList.add(Long.valueOf(textureId));
            arrayList.add(total_duration);
            arrayList.add(play_duration);
            arrayList.add(cache_progress);
            arrayList.add(loading_status);
            arrayList.add(velocity);
            arrayList.add(focal);
            arrayList.add(version);
            arrayList.add(timestamp);
            arrayList.add(mainFrameCount);
            // The list is built on the calling thread and sent on the main thread. eventSink is
            // checked again there because onCancel may have cleared it after the first check.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (eventSink == null) {
                        return;
                    }
                    eventSink.success(arrayList);
                }
            });
        }
    }

    @Override
    public void app_player_gps_info(long textureId, int fix_status, int satellites_inview, float latitude, float longitude, float speed, float course) {
        //回调
        if (eventSink != null) {
            // Seven values: id, fix status, satellites in view, then latitude, longitude, speed
            // and course as floats.
            ArrayList<Object> arrayList = new ArrayList<Object>(7);
            arrayList.add(Long.valueOf(textureId));
            arrayList.add(fix_status);
            arrayList.add(satellites_inview);
            arrayList.add(latitude);
            arrayList.add(longitude);
            arrayList.add(speed);
            arrayList.add(course);
            // Posted and rechecked the same way as the progress event.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (eventSink == null) {
                        return;
                    }
                    eventSink.success(arrayList);
                }
            });
        }
    }

    @Override
    public void app_player_head_info(long textureId, int resolution, int channel, int type) {
        //回调
        if (eventSink != null) {
            // Four values: id, resolution, channel and type.
            ArrayList<Object> arrayList = new ArrayList<Object>(4);
            arrayList.add(Long.valueOf(textureId));
            arrayList.add(resolution);
            arrayList.add(channel);
            arrayList.add(type);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (eventSink == null) {
                        return;
                    }
                    eventSink.success(arrayList);
                }
            });
        }
    }

    @Override
    public void app_player_draw_info(long textureId, int width, int height, int draw_type, float percent_x1, float percent_y1, float percent_x2, float percent_y2) {
        //回调
        if (eventSink != null) {
            // Eight values: id, width, height, draw type, then the four corner percentages as
            // floats; the capacity 7 is only an initial size.
            ArrayList<Object> arrayList = new ArrayList<Object>(7);
            arrayList.add(Long.valueOf(textureId));
            arrayList.add(width);
            arrayList.add(height);
            arrayList.add(draw_type);
            arrayList.add(percent_x1);
            arrayList.add(percent_y1);
            arrayList.add(percent_x2);
            arrayList.add(percent_y2);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (eventSink == null) {
                        return;
                    }
                    eventSink.success(arrayList);
                }
            });
        }
    }

    @Override
    public void onSaveMp4Progress(int taskId, int progress) {
        //回调
        if (eventSink != null) {
            ArrayList<Object> arrayList = new ArrayList<Object>(3);
            // Starts with a string tag instead of a numeric texture id, which sets this event
            // apart from the player events.
            arrayList.add("save_mp4_progress");
            arrayList.add(taskId);
            arrayList.add(progress);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (eventSink == null) {
                        return;
                    }
                    eventSink.success(arrayList);
                }
            });
        }
    }

    private final AtomicInteger saveMp4TaskSeed = new AtomicInteger(1);

    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) {
        // Logs whether the sink handed in is null.
        VPLogApi.fileTag("PLAY", "onListen events :" + (events == null));
        // Writes to eventSink take the lock; callbacks read it without the lock and recheck it on
        // the main thread before sending.
        synchronized (this) {
            this.eventSink = events;
        }
    }

    @Override
    public void onCancel(Object arguments) {
        VPLogApi.fileTag("PLAY", "onCancel events :" + (eventSink == null));
        synchronized (this) {
            // After this, callbacks skip building events, and events already posted are dropped at
            // the main-thread check.
            this.eventSink = null;
        }
    }

}
