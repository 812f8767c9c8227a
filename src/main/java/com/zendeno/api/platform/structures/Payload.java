package com.zendeno.api.platform.structures;

/**
 * A payload recorded by a probe.
 */
public interface Payload {
}
