package com.lorbevex.app_player.example;

import com.lorbevex.app_player.AppPlayerPlugin;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.view.TextureRegistry;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

/**
 * The start. It does the Flutter host's part and a Dart app's, under Robolectric: it attaches the
 * real AppPlayerPlugin through the stubs/ host stand-in, listens on app_player/event, sends the
 * method calls of a calls file (calls.txt, or -Dcalls=FILE) and prints each reply and event.
 * Each line of the file is a JSON array: the method name, then its arguments as Dart sends them.
 */
@RunWith(RobolectricTestRunner.class)
public class AppPlayerExample {

    @Test
    public void run() throws Exception {
        BinaryMessenger messenger = new BinaryMessenger();
        FlutterPlugin.FlutterPluginBinding binding = new FlutterPlugin.FlutterPluginBinding(
                RuntimeEnvironment.getApplication(), messenger, new TextureRegistry());
        AppPlayerPlugin plugin = new AppPlayerPlugin();
        plugin.onAttachedToEngine(binding);
        EventChannel events = new EventChannel(messenger, "app_player/event");
        events.listen(null, event -> System.out.println("event " + event));
        MethodChannel channel = new MethodChannel(messenger, "app_player");
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "calls.txt")))) {
            if (line.trim().isEmpty()) {
                continue;
            }
            JSONArray call = new JSONArray(line);
            Object arguments = dart(call.opt(1));
            Object[] reply = {null, "no reply"};
            channel.invokeMethod(call.getString(0), arguments, new MethodChannel.Result() {
                @Override
                public void success(Object result) {
                    reply[1] = result;
                    reply[0] = reply;
                }

                @Override
                public void notImplemented() {
                    reply[1] = "not implemented";
                    reply[0] = reply;
                }
            });
            // The plugin answers on the main looper, from its worker thread.
            for (int i = 0; i < 5000 && reply[0] == null; i++) {
                Thread.sleep(2);
                ShadowLooper.idleMainLooper();
            }
            System.out.println(call.getString(0) + " " + arguments + " -> " + reply[1]);
        }
        events.cancel(null);
        plugin.onDetachedFromEngine(binding);
    }

    /** A JSON value as Dart's codec hands it to the plugin: lists as ArrayList, null as null. */
    private static Object dart(Object json) {
        if (json instanceof JSONArray) {
            JSONArray array = (JSONArray) json;
            ArrayList<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(dart(array.opt(i)));
            }
            return list;
        }
        return json == JSONObject.NULL ? null : json;
    }
}
