/*
 * Connects Flutter's "app_player" method channel and "app_player/event" event channel to the
 * native player library in AppPlayerApi. A create call allocates a Flutter texture and a Surface
 * and gives them to a new native player, then records the player handle in players under the
 * texture id; almost every later call names that texture id and looks the handle up there. Apart
 * from create and unknown methods, each call is queued on one single-thread executor, so native
 * work runs one task at a time in arrival order, and every reply is posted back to the main
 * looper. Native callbacks are packed into lists and sent to the event sink on the main thread,
 * and detaching queues a final stop-and-destroy of all remaining players.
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
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.EventChannel.EventSink;
import io.flutter.plugin.common.EventChannel.StreamHandler;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;
import io.flutter.view.TextureRegistry;
import io.flutter.view.TextureRegistry.SurfaceTextureEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Plays four roles: the plugin lifecycle, the method-call handler, the event stream handler and
 * the native progress callback, so one instance owns both channels, the player maps and the event
 * sink.
 */
public class AppPlayerPlugin implements FlutterPlugin, MethodCallHandler, StreamHandler, AppPlayerApi.AppPlayerProgress {
	/// The MethodChannel that will the communication between Flutter and native Android
	///
	/// This local reference serves to register the plugin with the Flutter Engine and unregister it
	/// when the Flutter Engine is detached from the Activity
	private MethodChannel channel;
	/**
	 * Carries the native callback lists to Dart once a listener subscribes through onListen.
	 */
	private EventChannel eventChannel;

	/**
	 * Maps texture id to native player handle, and is the registry every method consults. It is
	 * concurrent because create writes it on the thread delivering method calls while the executor
	 * thread reads and removes entries.
	 */
	private final ConcurrentHashMap<Long, Long> players = new ConcurrentHashMap<>();
	/**
	 * Holds the SurfaceTexture of each player under the same texture id as players; filled in
	 * create and emptied in destroy.
	 */
	private final ConcurrentHashMap<Long, SurfaceTexture> surfaceTextures = new ConcurrentHashMap<>();
	/**
	 * Holds the registry entry for each texture id so destroy can release the Flutter texture
	 * after the native player is gone.
	 */
	private final ConcurrentHashMap<Long, SurfaceTextureEntry> textureEntries =
			new ConcurrentHashMap<>();

	/**
	 * The engine's texture registry, taken on attach and used by create to allocate each player's
	 * render target.
	 */
	private TextureRegistry textures;

	/**
	 * Non-null only between onListen and onCancel; while it is null the native callbacks build and
	 * send nothing.
	 */
	private EventChannel.EventSink eventSink;
	/**
	 * Bound to the main looper; replies, event sends and texture releases are all posted through
	 * it.
	 */
	private Handler mainHandler;

	/**
	 * Runs every queued native call on one thread, so two calls never reach AppPlayerApi at the
	 * same time through this path, and later calls see the map changes of earlier ones. Once shut
	 * down on detach, further execute calls are rejected with RejectedExecutionException.
	 */
	final ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor();

	@Override
	public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
		// Runs before channel is assigned, so it logs the previous value, which is null on a fresh
		// instance.
		Log.d("flutter", "onAttachedToEngine: " + this.getClass().getName() + " channel: " + channel);

		channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "app_player");
		mainHandler = new Handler(Looper.getMainLooper());
		// The native library is initialised with the app cache directory before the callback and
		// handlers are set, so no method call or callback can reach it uninitialised.
		AppPlayerApi.init(flutterPluginBinding.getApplicationContext().getCacheDir());
		// Makes this instance receive the native progress, GPS, header and drawing callbacks.
		AppPlayerApi.setProgressCallback(this);
		channel.setMethodCallHandler(this);
		textures = flutterPluginBinding.getTextureRegistry();
		// Dart listens on this channel to receive the callback lists built further down.
		eventChannel = new EventChannel(flutterPluginBinding.getBinaryMessenger(), "app_player/event");
		eventChannel.setStreamHandler(this);
	}

	/**
	 * The handlers are detached here. The worker then stops and destroys the native players that
	 * remain, and ends; the textures go with the engine's registry.
	 */
	@Override
	public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
		Log.d("flutter", "onDetachedFromEngine: " + this.getClass().getName());
		if (channel != null) {
			channel.setMethodCallHandler(null);
		}
		if (eventChannel != null) {
			eventChannel.setStreamHandler(null);
		}
		// Queued on the same executor, so it runs after any calls already waiting and sees their
		// map changes; players created or destroyed by those calls are accounted for.
		singleThreadExecutor.execute(new Runnable() {
			@Override
			public void run() {
				for (long player : players.values()) {
					AppPlayerApi.stop(player);
					AppPlayerApi.destroy(player);
				}
				// Only players is cleared; texture entries are not released here.
				players.clear();
			}
		});
		// Lets the queued cleanup and earlier tasks finish but stops new ones from being accepted.
		singleThreadExecutor.shutdown();
	}

	@Override
	public void onMethodCall(@NonNull MethodCall call, @NonNull Result result) {
		// Each method name maps to one handler taking the raw arguments and the Result; handlers
		// reply only through mainResult, never by throwing to the caller.
		switch (call.method) {
			// Runs inline on the thread that delivered the call rather than on the executor, and
			// its map writes become visible to the worker through the concurrent maps.
			case "app_player_create":
				app_player_create(call.arguments, result);
				break;
			case "app_player_change":
				// Each queued case captures call and result; the Dart future stays pending until
				// the handler posts its reply.
				singleThreadExecutor.execute(new Runnable() {
					@Override
					public void run() {
						app_player_change(call.arguments, result);
					}
				});
				break;
			case "app_player_source":
				singleThreadExecutor.execute(new Runnable() {
					@Override
					public void run() {
						app_player_source(call.arguments, result);
					}
				});
				break;
			case "app_player_start":
				singleThreadExecutor.execute(new Runnable() {
					@Override
					public void run() {
						app_player_start(call.arguments, result);
					}
				});
				break;
			case "app_player_start_voice":
				singleThreadExecutor.execute(new Runnable() {
					@Override
					public void run() {
						app_player_start_voice(call.arguments, result);
					}
				});
				break;
			case "app_player_start_record":
				singleThreadExecutor.execute(new Runnable() {
					@Override
					public void run() {
						app_player_start_record(call.arguments, result);
					}
				});
				break;
			case "app_player_progress":
				singleThreadExecutor.execute(new Runnable() {
					@Override
					public void run() {
						app_player_progress(call.arguments, result);
					}
				});
				break;
			case "app_player_pause":
				singleThreadExecutor.execute(new Runnable() {
					@Override
					public void run() {
						app_player_pause(call.arguments, result);
					}
				});
				break;
			case "app_player_resume":
				singleThreadExecutor.execute(new Runnable() {
					@Override
					public void run() {
						app_player_resume(call.arguments, result);
					}
				});
				break;
			case "app_player_stop":
				singleThreadExecutor.execute(new Runnable() {
					@Override
					public void run() {
						app_player_stop(call.arguments, result);
					}
				});
				break;
			case "app_player_stop_voice":
				singleThreadExecutor.execute(new Runnable() {
					@Override
					public void run() {
						app_player_stop_voice(call.arguments, result);
					}
				});
				break;
			case "app_player_stop_record":
				singleThreadExecutor.execute(new Runnable() {
					@Override
					public void run() {
						app_player_stop_record(call.arguments, result);
					}
				});
				break;
			case "app_player_screenshot":
				singleThreadExecutor.execute(new Runnable() {
					@Override
					public void run() {
						app_player_screenshot(call.arguments, result);
					}
				});
				break;
			case "app_player_soundTouch":
				singleThreadExecutor.execute(new Runnable() {
					@Override
					public void run() {
						app_player_soundTouch(call.arguments, result);
					}
				});
				break;
			case "app_player_save":
				singleThreadExecutor.execute(new Runnable() {
					@Override
					public void run() {
						app_player_save(call.arguments, result);
					}
				});
				break;
			case "app_player_save_nvr":
				singleThreadExecutor.execute(new Runnable() {
					@Override
					public void run() {
						app_player_save_nvr(call.arguments, result);
					}
				});
				break;
			case "app_player_start_down":
				singleThreadExecutor.execute(new Runnable() {
					@Override
					public void run() {
						app_player_start_down(call.arguments, result);
					}
				});
				break;
			case "app_player_stop_down":
				singleThreadExecutor.execute(new Runnable() {
					@Override
					public void run() {
						app_player_stop_down(call.arguments, result);
					}
				});
				break;
			case "app_player_enable_sub_player":
				singleThreadExecutor.execute(new Runnable() {
					@Override
					public void run() {
						app_player_enable_sub_player(call.arguments, result);
					}
				});
				break;
			case "app_player_enable_sub2_player":
				singleThreadExecutor.execute(new Runnable() {
					@Override
					public void run() {
						app_player_enable_sub2_player(call.arguments, result);
					}
				});
				break;
			case "app_player_enable_sub3_player":
				singleThreadExecutor.execute(new Runnable() {
					@Override
					public void run() {
						app_player_enable_sub3_player(call.arguments, result);
					}
				});
				break;
			case "app_player_disable_sub_player":
				singleThreadExecutor.execute(new Runnable() {
					@Override
					public void run() {
						app_player_disable_sub_player(call.arguments, result);
					}
				});
				break;
			case "app_player_save_mp4":
				singleThreadExecutor.execute(new Runnable() {
					@Override
					public void run() {
						app_player_save_mp4(call.arguments, result);
					}
				});
				break;
			case "app_player_save_mp4_rate":
				singleThreadExecutor.execute(new Runnable() {
					@Override
					public void run() {
						app_player_save_mp4_rate(call.arguments, result);
					}
				});
				break;
			case "app_player_save_wave":
				singleThreadExecutor.execute(new Runnable() {
					@Override
					public void run() {
						app_player_save_wave(call.arguments, result);
					}
				});
				break;
			case "app_player_speed":
				singleThreadExecutor.execute(new Runnable() {
					@Override
					public void run() {
						app_player_speed(call.arguments, result);
					}
				});
				break;
			case "app_player_destroy":
				singleThreadExecutor.execute(new Runnable() {
					@Override
					public void run() {
						app_player_destroy(call.arguments, result);
					}
				});
				break;
			// The Dart names of the three camera methods differ from the handler names they
			// dispatch to.
			case "flip_camera":
				singleThreadExecutor.execute(new Runnable() {
					@Override
					public void run() {
						app_player_flip_camera(call.arguments, result);
					}
				});
				break;
			case "isFrontCamera":
				singleThreadExecutor.execute(new Runnable() {
					@Override
					public void run() {
						app_player_IsFront(call.arguments, result);
					}
				});
				break;
			case "changeCameraFrameRate":
				singleThreadExecutor.execute(new Runnable() {
					@Override
					public void run() {
						app_player_changeCameraSourceVideoFrame(call.arguments, result);
					}
				});
				break;
			case "app_player_clear":
				singleThreadExecutor.execute(new Runnable() {
					@Override
					public void run() {
						app_player_clear(call.arguments, result);
					}
				});
				break;
			// Unknown names are answered at once, without touching the executor.
			default:
				result.notImplemented();
		}
	}

	/**
	 * Expects [width, height, audioRate]. The reply is always a map of result, textureId and
	 * playerId, with false, 0, 0 on any invalid input or native failure; on success, for example,
	 * texture 5 with a non-zero handle yields result true, textureId 5 and that handle.
	 */
	void app_player_create(Object o, @NonNull MethodChannel.Result result) {
		HashMap<String, Object> mapResult = new HashMap<String, Object>();
		mapResult.put("result", false);
		mapResult.put("textureId", 0);
		mapResult.put("playerId", 0);
		if (!(o instanceof ArrayList)) {
			mainResult(result, mapResult);
			return;
		}

		ArrayList<Object> array = (ArrayList<Object>) o;
		// The null test cannot be true after the instanceof check; the size must be exactly three.
		if (array == null || array.size() != 3) {
			mainResult(result, mapResult);
			return;
		}

		// A non-number element throws ClassCastException here, before any texture is allocated.
		int width = ((Number)array.get(0)).intValue();
		int height = ((Number)array.get(1)).intValue();
		int audioRate = ((Number)array.get(2)).intValue();

		// The texture is allocated before the native player exists. If createPlayer returns 0, the
		// entry is not stored in any map and is released here with its surface.
		SurfaceTextureEntry entry = textures.createSurfaceTexture();
		long textureId = entry.id();
		final SurfaceTexture surfaceTexture = entry.surfaceTexture();
		Surface surface = new Surface(surfaceTexture);

		// A returned handle of zero is treated as failure.
		long playerId = AppPlayerApi.createPlayer(textureId, surface, width, height, audioRate);
		if (playerId == 0) {
			surface.release();
			entry.release();
			mainResult(result, mapResult);
			return;
		}

		// All three maps are keyed by the same texture id, so later calls and destroy find the
		// player, surface texture and entry together.
		players.put(textureId, playerId);
		surfaceTextures.put(textureId, surfaceTexture);
		textureEntries.put(textureId, entry);

		mapResult.put("result", true);
		mapResult.put("textureId", textureId);
		mapResult.put("playerId", playerId);
		mainResult(result, mapResult);
	}

	/**
	 * Expects [textureId, width, height] and resizes the native player. The reply is true whenever
	 * the texture id is registered; no outcome of changeSize is checked.
	 */
	void app_player_change(Object o, final @NonNull MethodChannel.Result result) {
		if (!(o instanceof ArrayList)) {
			mainResult(result, false);
			return;
		}

		ArrayList<Object> array = (ArrayList<Object>) o;
		// In this and every queued handler, a wrong element type throws ClassCastException inside
		// the worker task, which then returns without posting any reply.
		if (array == null || array.size() != 3) {
			mainResult(result, false);
			return;
		}

		long textureId = ((Number) array.get(0)).longValue();
		int width = ((Number)array.get(1)).intValue();
		int height = ((Number)array.get(2)).intValue();


		if (!players.containsKey(textureId)) {
			mainResult(result, false);
			return;
		}

		long playerId = players.get(textureId);
		AppPlayerApi.changeSize(playerId, width, height);

		mainResult(result, true);
	}

	/**
	 * Expects at least [textureId, sourceType, source]; elements after the third are ignored. The
	 * source becomes one of four values: a string, a long, a string array or a long array, with
	 * the rest left null or zero.
	 */
	void app_player_source(Object o, final @NonNull MethodChannel.Result result) {
		if (!(o instanceof ArrayList)) {
			mainResult(result, false);
			return;
		}

		ArrayList<Object> array = (ArrayList<Object>) o;
		if (array == null || array.size() < 3) {
			mainResult(result, false);
			return;
		}

		long textureId = ((Number) array.get(0)).longValue();
		int sourceType = ((Number) array.get(1)).intValue();
		Object source = array.get(2);

		String source_str = null;
		long source_long = 0;
		String []source_strs = null;
		long []source_longs = null;
		// A string or a number fills the scalar form whatever the source type says.
		if (source instanceof String) {
			source_str = (String) source;
		} else if (source instanceof Number) {
			source_long = ((Number) source).longValue();
		} else if (source instanceof ArrayList) {
			if (sourceType == AppPlayerApi.AppPlayerSourceType.AppPlayerNetworkSource.ordinal()) {
				ArrayList<String> arrayList = (ArrayList<String>) source;
				source_strs = new String[arrayList.size()];
				for (int i = 0; i < arrayList.size(); i++) {
					source_strs[i] = arrayList.get(i);
				}
			} else if (sourceType == AppPlayerApi.AppPlayerSourceType.AppPlayerCardSource.ordinal()) {
				ArrayList<Number> arrayList = (ArrayList<Number>) source;
				source_longs = new long[arrayList.size()];
				for (int i = 0; i < arrayList.size(); i++) {
					source_longs[i] = arrayList.get(i).longValue();
				}
			} else if (sourceType == AppPlayerApi.AppPlayerSourceType.AppPlayerTimeLineSource.ordinal()) {
				ArrayList<Number> arrayList = (ArrayList<Number>) source;
				source_longs = new long[arrayList.size()];
				for (int i = 0; i < arrayList.size(); i++) {
					source_longs[i] = arrayList.get(i).longValue();
				}
			} else if (sourceType == AppPlayerApi.AppPlayerSourceType.AppPlayerLocalSource.ordinal()) {
				ArrayList<Number> arrayList = (ArrayList<Number>) source;
				source_longs = new long[arrayList.size()];
				for (int i = 0; i < arrayList.size(); i++) {
					source_longs[i] = arrayList.get(i).longValue();
				}
			}
		}

		// Checked before the scan so an unknown texture stops no other player.
		if (!players.containsKey(textureId)) {
			mainResult(result, false);
			return;
		}

		// The keys are copied to an array so the scan works on a fixed snapshot. Every registered
		// player, the target included, is asked whether it already uses this source, and each that
		// says yes is stopped but stays registered.
		Object[] keys = players.keySet().toArray();
		for (Object key : keys) {
			if ((key instanceof Long) && players.containsKey(key)) {
				Long player = players.get(key);

				if (player == null) {
					continue;
				}

				boolean result_check = AppPlayerApi.checkPlayerSource(player, sourceType,
						source_str, source_strs, source_long, source_longs);

				if (result_check) {
					AppPlayerApi.stop(player);
					Log.d("app_player", "has device live player[" + player + "] need stop");
				}
			}
		}

		// 新的数据源需要先停掉原来的播放
		Long player = players.get(textureId);
		if (player == null) {
			mainResult(result, false);
			return;
		}
		// The target is stopped even if the scan already stopped it, so setPlayerSource always
		// starts from a stopped player; its return value is the reply.
		AppPlayerApi.stop(player);
		boolean playResult = AppPlayerApi.setPlayerSource(
				player, sourceType, source_str, source_strs, source_long, source_longs);
		mainResult(result, playResult);
	}

	/**
	 * Takes the bare texture id, not a list, and replies with the native start result.
	 */
	void app_player_start(Object o, final @NonNull MethodChannel.Result result) {
		if (!(o instanceof Number)) {
			mainResult(result, false);
			return;
		}

		long textureId = ((Number) o).longValue();
		if (!players.containsKey(textureId)) {
			mainResult(result, false);
			return;
		}

		long player = players.get(textureId);
		boolean playResult = AppPlayerApi.start(player);
		mainResult(result, playResult);
	}

	/**
	 * Takes the bare texture id and replies with the native startVoice result.
	 */
	void app_player_start_voice(Object o, final @NonNull MethodChannel.Result result) {
		if (!(o instanceof Number)) {
			mainResult(result, false);
			return;
		}

		long textureId = ((Number) o).longValue();
		if (!players.containsKey(textureId)) {
			mainResult(result, false);
			return;
		}

		long player = players.get(textureId);
		boolean ret = AppPlayerApi.startVoice(player);
		mainResult(result, ret);
	}

	/**
	 * Expects [textureId, sampleRate] and passes the sample rate to native voice recording
	 * unchanged.
	 */
	void app_player_start_record(Object o, final @NonNull MethodChannel.Result result) {
		if (!(o instanceof ArrayList)) {
			mainResult(result, false);
			return;
		}

		ArrayList<Object> array = (ArrayList<Object>) o;
		if (array == null || array.size() != 2) {
			mainResult(result, false);
			return;
		}

		long textureId = ((Number) array.get(0)).longValue();
		int sample_rate = ((Number) array.get(1)).intValue();
		if (!players.containsKey(textureId)) {
			mainResult(result, false);
			return;
		}

		long player = players.get(textureId);
		boolean ret = AppPlayerApi.startVoiceRecord(player, sample_rate);
		mainResult(result, ret);
	}

	/**
	 * Expects [textureId, progress] with optional resolution and type after them, each defaulting
	 * to 0. For example, [7, 30] sends resolution 0 and type 0, while [7, 30, 2] sends resolution
	 * 2 and type 0.
	 */
	void app_player_progress(Object o, final @NonNull MethodChannel.Result result) {
		if (!(o instanceof ArrayList)) {
			mainResult(result, false);
			return;
		}

		ArrayList<Object> array = (ArrayList<Object>) o;
		if (array == null || array.size() < 2) {
			mainResult(result, false);
			return;
		}

		long textureId = ((Number) array.get(0)).longValue();
		int progress = ((Number) array.get(1)).intValue();

		if (!players.containsKey(textureId)) {
			mainResult(result, false);
			return;
		}

		int resolution = 0;
		int type = 0;
		if (array.size() > 2) {
			resolution = ((Number) array.get(2)).intValue();
		}

		if (array.size() > 3) {
			type = ((Number) array.get(3)).intValue();
		}

		long player = players.get(textureId);
		boolean ret = AppPlayerApi.setProgress(player, progress, resolution, type);
		mainResult(result, ret);
	}

	/**
	 * Takes the bare texture id and replies with the native pause result.
	 */
	void app_player_pause(Object o, final @NonNull MethodChannel.Result result) {
		if (!(o instanceof Number)) {
			mainResult(result, false);
			return;
		}

		long textureId = ((Number) o).longValue();
		if (!players.containsKey(textureId)) {
			mainResult(result, false);
			return;
		}

		long player = players.get(textureId);
		boolean ret = AppPlayerApi.pause(player);
		mainResult(result, ret);
	}

	/**
	 * Takes the bare texture id and replies with the native resume result.
	 */
	void app_player_resume(Object o, final @NonNull MethodChannel.Result result) {
		if (!(o instanceof Number)) {
			mainResult(result, false);
			return;
		}

		long textureId = ((Number) o).longValue();
		if (!players.containsKey(textureId)) {
			mainResult(result, false);
			return;
		}

		long player = players.get(textureId);
		boolean ret = AppPlayerApi.resume(player);
		mainResult(result, ret);
	}

	/**
	 * Stops without destroying: the player stays registered and can be given a new source or
	 * started again.
	 */
	void app_player_stop(Object o, final @NonNull MethodChannel.Result result) {
		if (!(o instanceof Number)) {
			mainResult(result, false);
			return;
		}

		long textureId = ((Number) o).longValue();
		if (!players.containsKey(textureId)) {
			mainResult(result, false);
			return;
		}

		long player = players.get(textureId);
		boolean ret = AppPlayerApi.stop(player);
		mainResult(result, ret);
	}

	/**
	 * Takes the bare texture id and replies with the native stopVoice result.
	 */
	void app_player_stop_voice(Object o, final @NonNull MethodChannel.Result result) {
		if (!(o instanceof Number)) {
			mainResult(result, false);
			return;
		}

		long textureId = ((Number) o).longValue();
		if (!players.containsKey(textureId)) {
			mainResult(result, false);
			return;
		}

		long player = players.get(textureId);
		boolean ret = AppPlayerApi.stopVoice(player);
		mainResult(result, ret);
	}

	/**
	 * Takes the bare texture id and replies with the native stopVoiceRecord result.
	 */
	void app_player_stop_record(Object o, final @NonNull MethodChannel.Result result) {
		if (!(o instanceof Number)) {
			mainResult(result, false);
			return;
		}

		long textureId = ((Number) o).longValue();
		if (!players.containsKey(textureId)) {
			mainResult(result, false);
			return;
		}

		long player = players.get(textureId);
		boolean ret = AppPlayerApi.stopVoiceRecord(player);
		mainResult(result, ret);
	}

	/**
	 * Expects exactly seven elements: texture id, save path, width, height, the two percentages
	 * and resolution. The percentages arrive as Dart doubles and are narrowed to float.
	 */
	void app_player_screenshot(Object o, final @NonNull MethodChannel.Result result) {
		if (!(o instanceof ArrayList)) {
			mainResult(result, false);
			return;
		}

		ArrayList<Object> array = (ArrayList<Object>) o;
		if (array == null || array.size() != 7) {
			mainResult(result, false);
			return;
		}

		long textureId = ((Number) array.get(0)).longValue();
		String save_path = (String) array.get(1);
		int width = ((Number) array.get(2)).intValue();
		int height = ((Number) array.get(3)).intValue();
		float percent_x = ((Number) array.get(4)).floatValue();
		float percent_y = ((Number) array.get(5)).floatValue();
		int resolution = ((Number) array.get(6)).intValue();

		if (!players.containsKey(textureId)) {
			mainResult(result, false);
			return;
		}

		long player = players.get(textureId);
		boolean ret = AppPlayerApi.screenshot(player, save_path, width, height,
				percent_x, percent_y, resolution);
		mainResult(result, ret);
	}

	/**
	 * Expects [textureId, type] and replies with the native setSoundTouch result.
	 */
	void app_player_soundTouch(Object o, final @NonNull MethodChannel.Result result) {
		if (!(o instanceof ArrayList)) {
			mainResult(result, false);
			return;
		}

		ArrayList<Object> array = (ArrayList<Object>) o;
		if (array == null || array.size() != 2) {
			mainResult(result, false);
			return;
		}

		long textureId = ((Number) array.get(0)).longValue();
		int type = ((Number) array.get(1)).intValue();

		if (!players.containsKey(textureId)) {
			mainResult(result, false);
			return;
		}

		long player = players.get(textureId);
		boolean ret = AppPlayerApi.setSoundTouch(player, type);
		mainResult(result, ret);
	}

	/**
	 * Expects [textureId, path, start, end]. On success the reply is the native int, but bad input
	 * replies Boolean false, so Dart must accept either type.
	 */
	void app_player_save(Object o, final @NonNull MethodChannel.Result result) {
		if (!(o instanceof ArrayList)) {
			mainResult(result, false);
			return;
		}

		ArrayList<Object> array = (ArrayList<Object>) o;
		if (array == null || array.size() != 4) {
			mainResult(result, false);
			return;
		}

		long textureId = ((Number) array.get(0)).longValue();
		String save_path = (String) array.get(1);
		int start = ((Number) array.get(2)).intValue();
		int end = ((Number) array.get(3)).intValue();

		if (!players.containsKey(textureId)) {
			mainResult(result, false);
			return;
		}

		long player = players.get(textureId);
		int ret = AppPlayerApi.save(player, save_path, start, end);
		mainResult(result, ret);
	}

	/**
	 * Same as save with a fifth index element; its reply is likewise an int on success and false
	 * on bad input.
	 */
	void app_player_save_nvr(Object o, final MethodChannel.Result result) {
		if (!(o instanceof ArrayList)) {
			mainResult(result, false);
			return;
		}

		ArrayList<Object> array = (ArrayList<Object>) o;
		if (array == null || array.size() != 5) {
			mainResult(result, false);
			return;
		}

		long textureId = ((Number) array.get(0)).longValue();
		String save_path = (String) array.get(1);
		int start = ((Number) array.get(2)).intValue();
		int end = ((Number) array.get(3)).intValue();
		int index = ((Number) array.get(4)).intValue();

		if (!players.containsKey(textureId)) {
			mainResult(result, false);
			return;
		}

		long player = players.get(textureId);
		int ret = AppPlayerApi.saveNVR(player, save_path, start, end, index);
		mainResult(result, ret);
	}

	/**
	 * Expects [textureId, savePath] and replies with the native startDown result.
	 */
	void app_player_start_down(Object o, final MethodChannel.Result result) {
		if (!(o instanceof ArrayList)) {
			mainResult(result, false);
			return;
		}

		ArrayList<Object> array = (ArrayList<Object>) o;
		if (array == null || array.size() != 2) {
			mainResult(result, false);
			return;
		}

		long textureId = ((Number) array.get(0)).longValue();
		String save_path = (String) array.get(1);

		if (!players.containsKey(textureId)) {
			mainResult(result, false);
			return;
		}

		long player = players.get(textureId);
		boolean ret = AppPlayerApi.startDown(player, save_path);
		mainResult(result, ret);
	}

	/**
	 * Takes a one-element list, unlike stop, which takes the bare id.
	 */
	void app_player_stop_down(Object o, final MethodChannel.Result result) {
		if (!(o instanceof ArrayList)) {
			mainResult(result, false);
			return;
		}

		ArrayList<Object> array = (ArrayList<Object>) o;
		if (array == null || array.size() != 1) {
			mainResult(result, false);
			return;
		}

		long textureId = ((Number) array.get(0)).longValue();

		if (!players.containsKey(textureId)) {
			mainResult(result, false);
			return;
		}

		long player = players.get(textureId);
		boolean ret = AppPlayerApi.stopDown(player);
		mainResult(result, ret);
	}

	/**
	 * Expects [textureId, scale]; the scale is read as a double and passed unchanged.
	 */
	void app_player_speed(Object o, final MethodChannel.Result result) {
		if (!(o instanceof ArrayList)) {
			mainResult(result, false);
			return;
		}

		ArrayList<Object> array = (ArrayList<Object>) o;
		if (array == null || array.size() != 2) {
			mainResult(result, false);
			return;
		}

		long textureId = ((Number) array.get(0)).longValue();
		double scale = ((Number) array.get(1)).doubleValue();

		if (!players.containsKey(textureId)) {
			mainResult(result, false);
			return;
		}

		long player = players.get(textureId);
		boolean ret = AppPlayerApi.speed(player, scale);
		mainResult(result, ret);
	}

	/**
	 * Expects [mainTextureId, subTextureId]; both must be registered and their handles are passed
	 * as main and sub player. The same id in both slots passes the check.
	 */
	void app_player_enable_sub_player(Object o, final MethodChannel.Result result) {
		if (!(o instanceof ArrayList)) {
			mainResult(result, false);
			return;
		}

		ArrayList<Object> array = (ArrayList<Object>) o;
		if (array == null || array.size() != 2) {
			mainResult(result, false);
			return;
		}

		long textureId = ((Number) array.get(0)).longValue();
		long subTextureId = ((Number) array.get(1)).longValue();

		if (!players.containsKey(textureId) || !players.containsKey(subTextureId)) {
			mainResult(result, false);
			return;
		}

		long player = players.get(textureId);
		long subPlayer = players.get(subTextureId);
		boolean ret = AppPlayerApi.enableSubPlayer(player, subPlayer);
		mainResult(result, ret);
	}

	/**
	 * Same checks as enable_sub_player, passing both handles to enableSub2Player.
	 */
	void app_player_enable_sub2_player(Object o, final MethodChannel.Result result) {
		if (!(o instanceof ArrayList)) {
			mainResult(result, false);
			return;
		}

		ArrayList<Object> array = (ArrayList<Object>) o;
		if (array == null || array.size() != 2) {
			mainResult(result, false);
			return;
		}

		long textureId = ((Number) array.get(0)).longValue();
		long subTextureId = ((Number) array.get(1)).longValue();

		if (!players.containsKey(textureId) || !players.containsKey(subTextureId)) {
			mainResult(result, false);
			return;
		}

		long player = players.get(textureId);
		long subPlayer = players.get(subTextureId);
		boolean ret = AppPlayerApi.enableSub2Player(player, subPlayer);
		mainResult(result, ret);
	}

	/**
	 * Same checks as enable_sub_player, passing both handles to enableSub3Player.
	 */
	void app_player_enable_sub3_player(Object o, final MethodChannel.Result result) {
		if (!(o instanceof ArrayList)) {
			mainResult(result, false);
			return;
		}

		ArrayList<Object> array = (ArrayList<Object>) o;
		if (array == null || array.size() != 2) {
			mainResult(result, false);
			return;
		}

		long textureId = ((Number) array.get(0)).longValue();
		long subTextureId = ((Number) array.get(1)).longValue();

		if (!players.containsKey(textureId) || !players.containsKey(subTextureId)) {
			mainResult(result, false);
			return;
		}

		long player = players.get(textureId);
		long subPlayer = players.get(subTextureId);
		boolean ret = AppPlayerApi.enableSub3Player(player, subPlayer);
		mainResult(result, ret);
	}

	/**
	 * Takes the bare texture id of the main player, with no sub id.
	 */
	void app_player_disable_sub_player(Object o, final MethodChannel.Result result) {
		if (!(o instanceof Number)) {
			mainResult(result, false);
			return;
		}

		long textureId = ((Number)o).longValue();
		if (!players.containsKey(textureId)) {
			mainResult(result, false);
			return;
		}

		long player = players.get(textureId);
		boolean ret = AppPlayerApi.disableSubPlayer(player);
		mainResult(result, ret);
	}

	/**
	 * Converts files by path alone and needs no registered player; the paths and target size go
	 * straight to saveMP4.
	 */
	void app_player_save_mp4(Object o, final MethodChannel.Result result) {
		if (!(o instanceof ArrayList)) {
			mainResult(result, false);
			return;
		}

		ArrayList<Object> array = (ArrayList<Object>) o;
		if (array == null || array.size() != 6) {
			mainResult(result, false);
			return;
		}

		String srcPath = (String) array.get(0);
		String destPath = (String) array.get(1);
		int enable_sub = ((Number) array.get(2)).intValue();
		int dest_width = ((Number) array.get(3)).intValue();
		int dest_height = ((Number) array.get(4)).intValue();

		boolean ret = AppPlayerApi.saveMP4(srcPath, destPath, enable_sub, dest_width, dest_height);
		mainResult(result, ret);
	}

	/**
	 * Expects [srcPath, destPath, rate] and, like saveMP4, needs no registered player.
	 */
	void app_player_save_mp4_rate(Object o, final MethodChannel.Result result) {
		if (!(o instanceof ArrayList)) {
			mainResult(result, false);
			return;
		}

		ArrayList<Object> array = (ArrayList<Object>) o;
		if (array == null || array.size() != 3) {
			mainResult(result, false);
			return;
		}

		String srcPath = (String) array.get(0);
		String destPath = (String) array.get(1);
		double rate = ((Number) array.get(2)).doubleValue();

		boolean ret = AppPlayerApi.saveMP4Rate(srcPath, destPath, rate);
		mainResult(result, ret);
	}

	/**
	 * Expects [srcPath, destPath, channels, bits, sampleRate].
	 */
	void app_player_save_wave(Object o, final MethodChannel.Result result) {
		if (!(o instanceof ArrayList)) {
			mainResult(result, false);
			return;
		}

		ArrayList<Object> array = (ArrayList<Object>) o;
		if (array == null || array.size() != 5) {
			mainResult(result, false);
			return;
		}

		String srcPath = (String) array.get(0);
		String destPath = (String) array.get(1);
		int channels = ((Number) array.get(2)).intValue();
		int bits = ((Number) array.get(3)).intValue();
		int sampleRate = ((Number) array.get(4)).intValue();

		// No texture id is involved, so this works even when no player exists.
		boolean ret = AppPlayerApi.saveWAVE(srcPath, destPath, channels, bits, sampleRate);
		mainResult(result, ret);
	}

	/**
	 * Expects [textureId, mode] and replies with the native switchCamera result.
	 */
	void app_player_flip_camera(Object o, final MethodChannel.Result result) {
		if (!(o instanceof ArrayList)) {
			mainResult(result, false);
			return;
		}
		ArrayList<Object> array = (ArrayList<Object>) o;
		if (array == null || array.size() != 2) {
			mainResult(result, false);
			return;
		}
		int mode = ((Number) array.get(1)).intValue();
		long textureId = ((Number) array.get(0)).longValue();
		if (!players.containsKey(textureId)) {
			mainResult(result, false);
			return;
		}
		long player = players.get(textureId);
		boolean ret = AppPlayerApi.switchCamera(player, mode);
		mainResult(result, ret);
	}

	/**
	 * Expects [textureId]. The reply is true only when getCameraPosition returns 1; any other
	 * value, bad input or an unknown id all reply false, so false alone cannot tell them apart.
	 */
	void app_player_IsFront(Object o, final MethodChannel.Result result) {
		if (!(o instanceof ArrayList)) {
			mainResult(result, false);
			return;
		}
		ArrayList<Object> array = (ArrayList<Object>) o;
		if (array == null || array.size() != 1) {
			mainResult(result, false);
			return;
		}
		long textureId = ((Number) array.get(0)).longValue();
		if (!players.containsKey(textureId)) {
			mainResult(result, false);
			return;
		}
		long player = players.get(textureId);
		int isFront = AppPlayerApi.getCameraPosition(player);
		mainResult(result, (isFront == 1));
	}

	/**
	 * Expects [textureId, mode] and passes the mode to changeCameraSourceVideoFrame.
	 */
	void app_player_changeCameraSourceVideoFrame(Object o, final MethodChannel.Result result) {
		if (!(o instanceof ArrayList)) {
			mainResult(result, false);
			return;
		}
		ArrayList<Object> array = (ArrayList<Object>) o;
		if (array == null || array.size() != 2) {
			mainResult(result, false);
			return;
		}
		int mode = ((Number) array.get(1)).intValue();
		long textureId = ((Number) array.get(0)).longValue();
		if (!players.containsKey(textureId)) {
			mainResult(result, false);
			return;
		}
		long player = players.get(textureId);
		boolean ret = AppPlayerApi.changeCameraSourceVideoFrame(player, mode);
		mainResult(result, ret);
	}

	/**
	 * Native destroy runs whatever the stop result, because the maps are cleared either way and no
	 * key would remain to reach the player. The reply is the stop result.
	 */
	void app_player_destroy(Object o, final MethodChannel.Result result) {
		if (!(o instanceof Number)) {
			mainResult(result, false);
			return;
		}

		long textureId = ((Number) o).longValue();
		if (!players.containsKey(textureId)) {
			mainResult(result, false);
			return;
		}

		long player = players.get(textureId);
		boolean ret = AppPlayerApi.stop(player);
		AppPlayerApi.destroy(player);

		// After these removals any later call with this texture id replies false, and the source
		// scan no longer reaches this player.
		players.remove(textureId);
		surfaceTextures.remove(textureId);
		final SurfaceTextureEntry textureEntry = textureEntries.get(textureId);
		textureEntries.remove(textureId);
		if (textureEntry != null) {
			// The Flutter texture is released on the main thread rather than on the executor
			// thread.
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					textureEntry.release();
				}
			});
		}

		mainResult(result, ret);
	}

	/**
	 * Expects [textureId]; a null element is caught here and replies false instead of throwing.
	 */
	void app_player_clear(Object o, final MethodChannel.Result result) {
		if (!(o instanceof ArrayList)) {
			mainResult(result, false);
			return;
		}

		ArrayList<Object> array = (ArrayList<Object>) o;
		if (array == null || array.size() != 1) {
			mainResult(result, false);
			return;
		}

		Number number = (Number) array.get(0);
		if (number == null) {
			mainResult(result, false);
			return;
		}
		long textureId = number.longValue();
		if (!players.containsKey(textureId)) {
			mainResult(result, false);
			return;
		}

		long player = players.get(textureId);
		boolean ret = AppPlayerApi.clearCache(player);
		mainResult(result, ret);
	}

	/**
	 * Posts the reply to the main looper, because Result methods must be called on the platform
	 * thread and most handlers run on the executor. Every reply, failures included, goes through
	 * success with a value; none uses error.
	 */
	private void mainResult(final MethodChannel.Result result, final Object o) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				result.success(o);
			}
		});
	}

	/**
	 * Builds a ten-element list: texture id, durations, cache progress, loading status, velocity,
	 * focal, version, timestamp and frame count. The four callbacks send lists of ten, seven, four
	 * and eight elements, and the length is the only thing in the list that tells the event kinds
	 * apart.
	 */
	@Override
	public void app_player_progress(long textureId, int total_duration, int play_duration, int cache_progress, int loading_status, int velocity, int focal, int version, long timestamp, long mainFrameCount) {

		// Tested once here to skip building the list when no one listens, and again on the main
		// thread because onCancel may clear the sink before the post runs.
		if (eventSink != null) {
			ArrayList<Object> dataList = new ArrayList<>(9);
			dataList.add(textureId);
			dataList.add(total_duration);
			dataList.add(play_duration);
			dataList.add(cache_progress);
			dataList.add(loading_status);
			dataList.add(velocity);
			dataList.add(focal);
			dataList.add(version);
			dataList.add(timestamp);
			dataList.add(mainFrameCount);
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					if (eventSink != null) {
						eventSink.success(dataList);
					}
				}
			});
		}
	}

	/**
	 * Sends seven elements: texture id, fix status, satellites in view, then latitude, longitude,
	 * speed and course as floats.
	 */
	@Override
	public void app_player_gps_info(long textureId, int fix_status, int satellites_inview, float latitude, float longitude, float speed, float course) {

		if (eventSink != null) {
			ArrayList<Object> dataList = new ArrayList<>(7);
			dataList.add(textureId);
			dataList.add(fix_status);
			dataList.add(satellites_inview);
			dataList.add(latitude);
			dataList.add(longitude);
			dataList.add(speed);
			dataList.add(course);
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					if (eventSink != null) {
						eventSink.success(dataList);
					}
				}
			});
		}
	}

	/**
	 * Sends four elements: texture id, resolution, channel and type.
	 */
	@Override
	public void app_player_head_info(long textureId, int resolution, int channel, int type) {

		if (eventSink != null) {
			ArrayList<Object> dataList = new ArrayList<>(4);
			dataList.add(textureId);
			dataList.add(resolution);
			dataList.add(channel);
			dataList.add(type);
			mainHandler.post(new Runnable() {

				@Override
				public void run() {
					if (eventSink != null) {
						eventSink.success(dataList);
					}
				}
			});
		}
	}

	/**
	 * Sends eight elements: texture id, width, height, draw type and two corner points as
	 * percentages.
	 */
	@Override
	public void app_player_draw_info(long textureId, int width, int height, int draw_type, float percent_x1, float percent_y1, float percent_x2, float percent_y2) {

		if (eventSink != null) {
			ArrayList<Object> dataList = new ArrayList<>(7);
			dataList.add(textureId);
			dataList.add(width);
			dataList.add(height);
			dataList.add(draw_type);
			dataList.add(percent_x1);
			dataList.add(percent_y1);
			dataList.add(percent_x2);
			dataList.add(percent_y2);
			mainHandler.post(new Runnable() {

				@Override
				public void run() {
					if (eventSink != null) {
						eventSink.success(dataList);
					}
				}
			});
		}
	}

	/**
	 * From here the callbacks above start forwarding; events sent before this moment are dropped.
	 */
	@Override
	public void onListen(Object arguments, EventSink events) {
		// Logs true when the sink is null.
		VPLogApi.fileTag("PLAY", "onListen events :" + (events == null));
		synchronized (this) {
			this.eventSink = events;
		}
	}

	/**
	 * After this the callbacks stop building lists, and any post already queued finds the sink
	 * null and sends nothing.
	 */
	@Override
	public void onCancel(Object arguments) {
		// Logs the state before clearing, so true means no sink was set.
		VPLogApi.fileTag("PLAY", "onCancel events :" + (eventSink == null));
		synchronized (this) {
			this.eventSink = null;
		}
	}
}
