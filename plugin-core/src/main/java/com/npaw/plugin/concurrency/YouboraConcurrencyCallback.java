/*
 * Hook the concurrency controller calls once the server answers that this session must disconnect.
 */
package com.npaw.plugin.concurrency;

public interface YouboraConcurrencyCallback {
    public void concurrencyDisconnect();
}
