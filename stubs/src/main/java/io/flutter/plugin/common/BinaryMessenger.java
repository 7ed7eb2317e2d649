// Stand-in for the Flutter engine's messenger: no bytes cross, it keeps the handler set on each
// channel name, so that a channel the Dart side makes on the same messenger and name reaches it.
package io.flutter.plugin.common;

import java.util.HashMap;

public class BinaryMessenger {
    private final HashMap<String, Object> handlers = new HashMap<>();

    public synchronized void setMessageHandler(String channel, Object handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    public synchronized Object getMessageHandler(String channel) {
        return handlers.get(channel);
    }
}
