package com.zendeno.agent;

/**
 * Constants shared with the profiling agent.
 */
public final class AgentConstants {

    /**
     * The trailer the agent sends after every response. Must match the agent.
     */
    public static final byte[] COMM_MAGIC_NUMBER = {(byte) 0xCA, (byte) 0xFE, (byte) 0xD0, (byte) 0x0D};

    /**
     * Not instantiable; the class only holds constants.
     */
    private AgentConstants() {
    }
}
