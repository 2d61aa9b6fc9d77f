package net.telvatec.mysqlapi;

/**
 * Receives the result of an asynchronous query, or what it threw (the other one is null).
 */
public interface Callback<V, T extends Throwable> {
    void call(V result, T thrown);
}
