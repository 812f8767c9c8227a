package com.zendeno.core.store.idset;

/**
 * The kind of id set, sent by the agent as an int code: 1 a hash set, 2 a bit set (for
 * non-negative int-range ids).
 */
public enum IdSetType {
    HASH(1),
    BITS(2);

    private final int code;

    IdSetType(int code) {
        this.code = code;
    }

    /**
     * Any code other than 1 or 2 throws IllegalArgumentException.
     */
    public static IdSetType fromCode(int code) {
        for (IdSetType type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        throw new IllegalArgumentException("unknown id set type " + code);
    }
}
