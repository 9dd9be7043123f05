package com.fensabex.core.app;

import com.fensabex.core.app.events.OnCoreWorkflowEvent;
import com.fensabex.core.lib.Logging;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * The application instance that workflow events are posted to. An application may subclass it;
 * constructing an instance makes it the one onCoreInstance() returns. Without one, a default
 * instance is created on first use.
 */
public class OnCoreApplicationBase {

    private static OnCoreApplicationBase instance;

    private final List<Consumer<OnCoreWorkflowEvent>> listeners = new CopyOnWriteArrayList<>();

    protected OnCoreApplicationBase() {
        synchronized (OnCoreApplicationBase.class) {
            instance = this;
        }
    }

    public static synchronized OnCoreApplicationBase onCoreInstance() {
        if (instance == null) {
            new OnCoreApplicationBase();
        }
        return instance;
    }

    /**
     * Adds a listener; a listener already registered is not added again.
     */
    public void addEventListener(Consumer<OnCoreWorkflowEvent> _listener) {
        if (_listener != null && !listeners.contains(_listener)) {
            listeners.add(_listener);
        }
    }

    public void removeEventListener(Consumer<OnCoreWorkflowEvent> _listener) {
        listeners.remove(_listener);
    }

    /**
     * Delivers the event synchronously, on the calling thread, to every registered listener in
     * registration order. A listener that throws is logged and the others still get the event.
     */
    public void postEvent(OnCoreWorkflowEvent _event) {
        for (Consumer<OnCoreWorkflowEvent> listener : listeners) {
            try {
                listener.accept(_event);
            } catch (RuntimeException _e) {
                Logging.logException("event listener failed on " + _event + ": ", _e);
            }
        }
    }
}
