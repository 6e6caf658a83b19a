package core;

import java.util.HashSet;
import java.util.Set;

/**
 * The result handlers of an engine's started sessions. clear() releases each before it forgets
 * them, so no message reaches a session that is gone.
 */
class CallbackRegistry {

    private final Set<ResultHandler> handlers = new HashSet<>();

    synchronized void add(ResultHandler handler) {
        handlers.add(handler);
    }

    synchronized void remove(ResultHandler handler) {
        handlers.remove(handler);
    }

    synchronized void clear() {
        for (ResultHandler handler : handlers) {
            handler.release();
        }
        handlers.clear();
    }
}
