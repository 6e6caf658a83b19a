package T4;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the Flutter engine's messenger: it routes method calls between the channels of one
 * process, with one handler per channel name, as the engine does between Dart and the platform.
 */
public class b_2 {
    private final Map<String, j_2.c_2> handlers = new ConcurrentHashMap<>();

    void setHandler(String channel, j_2.c_2 handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    /**
     * A channel with no handler answers notImplemented; a RuntimeException thrown by the handler
     * answers the error "error" with its message, as the framework does.
     */
    void send(String channel, i_2 call, j_2.d_2 reply) {
        j_2.c_2 handler = handlers.get(channel);
        if (handler == null) {
            reply.c();
            return;
        }
        try {
            handler.a(call, reply);
        } catch (RuntimeException e) {
            reply.b("error", e.getMessage(), null);
        }
    }
}
