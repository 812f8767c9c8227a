/*
 * Enumerates the kinds of asynchronous hand-off, each with a display name, a numeric id used on
 * the wire and an HTML description. fromId maps a received id back to a constant, and toEnumSet
 * builds the sets that AsyncSitesRequest sends.
 */
package com.zendeno.core.comm.request;

import java.util.Collection;
import java.util.EnumSet;

public enum AsyncSite {
	EXECUTOR("Executors", 2, "The <b>call site</b> is the last profiled method before a task is handed off to an " +
			 "executor service from the <tt>java.util.concurrent</tt> package. The <b>execution site</b> is in the " +
			 "thread that executes the task."), 
	AWT("AWT", 3, "The <b>call site</b> is last profiled method before a deferred action is posted to the AWT " +
			 "event queue with <tt>EventQueue.invokeLater(...)</tt> or similar. The <b>execution site</b> is " +
			 "always in the event dispatch thread."), 
	SWT("SWT", 4, "The <b>call site</b> is the last profiled method before a deferred action is posted on the " +
			 "UI thread with <tt>Display.getDefault().asyncExec(...)</tt> or similar. The <b>execution site</b> is " +
			 "always in the UI thread. "
	), 
	THREAD_START("Thread start", 1, "The <b>call site</b> is the last profiled method before " +
			 "<tt>Thread.start()</tt> is called. The <b>execution site</b> is a a top-level node in the started " +
			 "thread. If multiple threads are merged, each recorded execution site is still displayed separately.");

	private String name;
	private int id;
	private String description;

	/**
	 * Linear search over the constants; ids do not follow declaration order (THREAD_START is 1),
	 * and an unknown id such as 0 yields null.
	 */
	public static AsyncSite fromId(int id) {
		for (AsyncSite asyncSite : values()) {
			if(asyncSite.getId() == id) {
				return asyncSite;
			}
		}

		return null;
	}
	
	public static EnumSet toEnumSet( Collection collection ) {
	    // EnumSet.copyOf throws IllegalArgumentException for an empty collection that is not
	    // itself an EnumSet, because it cannot tell the element type, so the empty set is built
	    // explicitly.
	    if( collection.size() == 0 ) {
	        return EnumSet.noneOf( AsyncSite.class );
	    }
	    else {
	        return EnumSet.copyOf( collection );
	    }
	}

	AsyncSite(String name, int id, String description) {
		this.name = name;
		this.id = id;
		this.description = description;
	}

	public int getId() {
		return id;
	}

	public String getDescription() {
		return description;
	}

	@Override
	public String toString() {
		return name;
	}
}
