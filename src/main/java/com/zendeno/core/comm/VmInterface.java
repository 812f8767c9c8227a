package com.zendeno.core.comm;

/**
 * The native interface through which the agent profiles its VM.
 */
public enum VmInterface
{
    /**
     * No codes are attached, so name() and ordinal() are the only identifiers.
     */
    JVMPI,
    JVMTI10,
    JVMTI11,
    JVMTI11_RESTRICTED
}
