/*
 * Declares clone on an interface so callers can copy implementors through this type.
 */
package com.zendeno.core.classdump;

public interface Copyable extends Cloneable
{
	Object clone() throws CloneNotSupportedException;
}
