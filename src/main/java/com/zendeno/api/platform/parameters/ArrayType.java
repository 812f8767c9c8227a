/*
 * Maps each array element type to an int id and looks a constant up from its id.
 */
package com.zendeno.api.platform.parameters;

/**
 * Array types; the ids are the heap value type codes.
 */
public enum ArrayType {

    OBJECT(3),

    BOOLEAN(4),

    BYTE(5),

    CHAR(6),

    SHORT(7),

    INT(8),

    LONG(9),

    FLOAT(10),

    DOUBLE(11);

    private final int id;

    ArrayType(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * Linear scan over the constants: ids 3 to 11 each give one constant, for example 8 gives INT;
     * any other id throws AssertionError.
     */
    public static ArrayType getById(int id) {
        for (ArrayType arrayType : values()) {
            if (arrayType.id == id) {
                return arrayType;
            }
        }
        throw new AssertionError("no array type with id " + id + " found");
    }
}
