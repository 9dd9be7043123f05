package com.fensabex.core.lib;

/**
 * Receives the notifications of an {@link Observable}.
 */
public interface Observer {

    void update(Observable o, Object arg);
}
