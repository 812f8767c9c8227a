package com.zendeno.core.snapshot;

/**
 * Options for saving a snapshot.
 */
public class SnapshotOptions {
}
