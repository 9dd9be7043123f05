package com.fensabex.core.lib;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Holds a thread-safe set of observers. Adding an observer twice keeps one entry; null is
 * ignored. Notification walks a snapshot, so observers may remove themselves while being
 * notified.
 */
public class Observable {

    private final CopyOnWriteArraySet<Observer> observers = new CopyOnWriteArraySet<>();

    public void addObserver(Observer _observer) {
        if (_observer != null) {
            observers.add(_observer);
        }
    }

    public void deleteObserver(Observer _observer) {
        if (_observer != null) {
            observers.remove(_observer);
        }
    }

    /** Same as {@link #deleteObserver(Observer)}. */
    public void removeObserver(Observer _observer) {
        deleteObserver(_observer);
    }

    public void deleteObservers() {
        observers.clear();
    }

    /** A copy of the current observers. */
    protected List<Observer> getObservers() {
        return new ArrayList<>(observers);
    }

    /** Calls every observer with this object and _arg, on the calling thread. */
    public void notifyObservers(Object _arg) {
        for (Observer observer : observers) {
            observer.update(this, _arg);
        }
    }
}
