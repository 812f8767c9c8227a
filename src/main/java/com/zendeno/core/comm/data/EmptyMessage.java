/*
 * Declares an empty package-private class with no members.
 */
package com.zendeno.core.comm.data;

class EmptyMessage {
}
