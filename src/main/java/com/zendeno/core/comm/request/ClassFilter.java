/*
 * Describes which classes a request covers: all classes (ALL, with neither classes nor a name), a
 * class-name pattern, or an array of heap classes whose names are resolved through a class table.
 * AbstractFilterRequest serializes it through hasClasses, getClasses, hasName and getName, and
 * toString gives its label.
 */
package com.zendeno.core.comm.request;

import com.zendeno.core.classdump.HeapItemClass;
import com.zendeno.api.platform.descriptors.ClassDescriptor;
import com.zendeno.core.util.collections.map.ObjectIndex;

import java.util.Arrays;

public class ClassFilter {
	public static final ClassFilter ALL = new ClassFilter();

	public static final String ALL_CLASSES_LABEL = "All classes";

	private String className;

	private ClassDescriptor descriptor;

	/**
	 * When set, the array must be non-empty and classTable must resolve its first element, since
	 * getFirstClassName and toString read classes[0].
	 */
	private HeapItemClass[] classes;

	private ObjectIndex classTable;

	private ClassFilter() {
	}

	public ClassFilter(String className) {
		this.className = className;
	}

	public ClassFilter(HeapItemClass[] classes, ObjectIndex classTable) {
		this.classes = classes;
		this.classTable = classTable;
	}

	public boolean hasClasses() {
		return classes != null;
	}

	public boolean hasName() {
		return className != null;
	}

	public boolean isAllClasses() {
		return !hasClasses() && !hasName();
	}

	public String getName() {
		return className;
	}

	public HeapItemClass[] getClasses() {
		return classes;
	}

	public String getFirstClassName() {
		if(hasClasses()) {
			return classes[0].getClassName(classTable);
		} else {
			return null;
		}
	}

	public ClassDescriptor getDescriptor() {
		return descriptor;
	}

	public void setDescriptor(ClassDescriptor descriptor) {
		this.descriptor = descriptor;
	}

	@Override
	public String toString() {
		if(hasClasses()) {
			return classes[0].getClassName(classTable);
		} else if(hasName()) {
			// A name filter is labelled as a wildcard pattern, so "com.foo" shows as "com.foo.*".
			return className + ".*";
		} else {
			return ALL_CLASSES_LABEL;
		}
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}

		if ((obj == null) || (getClass() != obj.getClass())) {
			return false;
		}

		ClassFilter other = (ClassFilter) obj;

		// Filters of different kinds never match, and two filters with neither classes nor a name
		// match only when they are the same instance; the descriptor plays no part.
		if(hasClasses() && other.hasClasses()) {
			return Arrays.equals(classes, other.classes);
		} else if(hasName() && other.hasName()) {
			if(className != null) {
				return className.equals(other.className);
			} else {
				return other.className==null;
			}
		} else {
			return false;
		}
	}

}
