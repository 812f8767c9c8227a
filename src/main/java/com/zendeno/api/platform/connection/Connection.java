package com.zendeno.api.platform.connection;

/**
 * A connection to a profiling agent or to a saved snapshot.
 */
public interface Connection {
}
