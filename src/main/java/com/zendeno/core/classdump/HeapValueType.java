/*
 * Kinds of heap values, each with a numeric code 1 to 11, a display type name and a primitive
 * flag; the codes are what HeapStats writes and reads.
 */
package com.zendeno.core.classdump;

public enum HeapValueType {
   CONCRETE_CLASS(1, "java.lang.Class", true),
   INSTANCE_OF_CLASS(2, "instance", false),
   OBJECT_ARRAY(3, "<class>[]", false),
   BOOLEAN_ARRAY(4, "boolean[]", true),
   BYTE_ARRAY(5, "byte[]", true),
   CHAR_ARRAY(6, "char[]", true),
   SHORT_ARRAY(7, "short[]", true),
   INT_ARRAY(8, "int[]", true),
   LONG_ARRAY(9, "long[]", true),
   FLOAT_ARRAY(10, "float[]", true),
   DOUBLE_ARRAY(11, "double[]", true);

   private static HeapValueType[] valuesByCode = values();
   private int code;
   private String typeName;
   private boolean primitive;

   public static HeapValueType fromCode(int index) {
      // Relies on the constants being declared in code order from 1 to 11, so code n maps to
      // position n-1; a code of 0 or above 11 throws ArrayIndexOutOfBoundsException.
      return valuesByCode[index - 1];
   }

   private HeapValueType(int code, String typeName, boolean primitive) {
      this.code = code;
      this.typeName = typeName;
      this.primitive = primitive;
   }

   public int getCode() {
      return this.code;
   }

   public String getTypeName() {
      return this.typeName;
   }

   public boolean isPrimitive() {
      return this.primitive;
   }

   public boolean isArray() {
      // True for the eight primitive-array constants, codes 4 through 11.
      return this.code >= BOOLEAN_ARRAY.getCode();
   }
}
