/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.zendeno.core.comm.message;

class ReservedRequest {}
