/*
 * Kinds of java.lang.ref reference, each with a display label returned by toString and the fully
 * qualified name of its class, e.g. java.lang.ref.WeakReference for WEAK.
 */
package com.zendeno.core.classdump;

import java.lang.ref.PhantomReference;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;

public enum WeakReferenceType {
    WEAK("Weak reference", WeakReference.class.getName()), SOFT("Soft reference", SoftReference.class.getName()), PHANTOM("Phantom reference", PhantomReference.class.getName());

    private String label;
    private String className;

    private WeakReferenceType(String label, String className) {
        this.label = label;
        this.className = className;
    }

    public String toString() {
        return this.label;
    }

    public String getClassName() {
        return this.className;
    }
}
