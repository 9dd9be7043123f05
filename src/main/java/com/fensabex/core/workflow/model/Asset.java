package com.fensabex.core.workflow.model;

/**
 * A project asset: an id, a file name (stored as media/&lt;name&gt; in the project archive) and a
 * payload.
 */
public class Asset<T> {

    private final String id;
    private final String name;
    private final T payload;

    public Asset(String _id, String _name, T _payload) {
        id = _id;
        name = _name;
        payload = _payload;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public T get() {
        return payload;
    }
}
