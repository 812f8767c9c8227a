/*
 * Enumerates the eight Java primitive types, each with a display name returned by toString, its
 * keyword spelling, a fixed int id, and the HeapValueType used for arrays of that type.
 */
package com.zendeno.core.classdump;

public enum PrimitiveType {
	BOOLEAN("Boolean", "boolean", 4, HeapValueType.BOOLEAN_ARRAY),
	BYTE("Byte", "byte", 8, HeapValueType.BYTE_ARRAY),
	CHAR("Character", "char", 5, HeapValueType.CHAR_ARRAY),
	DOUBLE("Double", "double", 7, HeapValueType.DOUBLE_ARRAY),
	FLOAT("Float", "float", 6, HeapValueType.FLOAT_ARRAY),
	INT("Integer", "int", 10, HeapValueType.INT_ARRAY),
	LONG("Long", "long", 11, HeapValueType.LONG_ARRAY),
	SHORT("Short", "short", 9, HeapValueType.SHORT_ARRAY);

	private String displayName;
	private String primitiveName;
	/**
	 * Ids are fixed per constant and differ from the ordinal: INT has id 10, while its ordinal is
	 * 5.
	 */
	private int id;

	private HeapValueType arrayType;

	private PrimitiveType(String displayName, String primitiveName, int id,
			HeapValueType arrayType) {
		this.displayName = displayName;
		this.primitiveName = primitiveName;
		this.id = id;
		this.arrayType = arrayType;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getPrimitiveName() {
		return primitiveName;
	}

	public int getId() {
		return id;
	}

	public HeapValueType getArrayType() {
		return arrayType;
	}

	@Override
	public String toString() {
		// Gives the display name, such as "Integer" for INT, rather than the keyword.
		return displayName;
	}
}
