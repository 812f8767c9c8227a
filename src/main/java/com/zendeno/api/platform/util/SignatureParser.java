/*
 * getVerbose chooses between the method form and the single-type form, and appendType converts one
 * type at a time and returns the next position, so the loop can step through a parameter list.
 */
package com.zendeno.api.platform.util;

/**
 * Turns JVM type descriptors into Java source form: <code>[Ljava/lang/String;</code> becomes
 * <code>java.lang.String[]</code>. A method descriptor such as <code>(I[J)V</code> gives its
 * parameter list, <code>int, long[]</code>.
 */
public final class SignatureParser {

    private SignatureParser() {
    }

    public static String getVerbose(String signature) {
        StringBuffer buf = new StringBuffer();
        if (signature.startsWith("(")) {
            int pos = 1;
            while (pos < signature.length() && signature.charAt(pos) != ')') {
                // pos is greater than 1 for every parameter after the first, so commas go only
                // between parameters.
                if (pos > 1) {
                    buf.append(", ");
                }
                pos = appendType(signature, pos, buf);
            }
        } else if (signature.length() > 0) {
            // An empty signature skips both branches and gives an empty string.
            appendType(signature, 0, buf);
        }
        return buf.toString();
    }

    /**
     * Appends the type that starts at pos and returns the position after it.
     */
    private static int appendType(String signature, int pos, StringBuffer buf) {
        int dimensions = 0;
        // Counts leading '[' as dimensions: "[[I" gives 2, producing int[][]; a string that ends
        // right after '[' throws StringIndexOutOfBoundsException.
        while (signature.charAt(pos) == '[') {
            dimensions++;
            pos++;
        }
        char c = signature.charAt(pos++);
        if (c == 'L') {
            int end = signature.indexOf(';', pos);
            // Without a ';' the class name runs to the end, and pos becomes length + 1, which ends
            // the caller's loop.
            if (end < 0) {
                end = signature.length();
            }
            buf.append(signature.substring(pos, end).replace('/', '.'));
            pos = end + 1;
        } else {
            buf.append(primitiveName(c));
        }
        for (int i = 0; i < dimensions; i++) {
            buf.append("[]");
        }
        return pos;
    }

    private static String primitiveName(char c) {
        switch (c) {
            case 'Z': return "boolean";
            case 'B': return "byte";
            case 'C': return "char";
            case 'S': return "short";
            case 'I': return "int";
            case 'J': return "long";
            case 'F': return "float";
            case 'D': return "double";
            case 'V': return "void";
            // Unknown letters are appended unchanged.
            default: return String.valueOf(c);
        }
    }
}
