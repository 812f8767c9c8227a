/*
 * Lists the thread states a request can restrict to, each with a wire id, a label, an XML code and
 * an active marker; ProfileRequest sends the id.
 */
package com.zendeno.core.comm.request;

public enum ThreadState implements CodedValue {
    
    /**
     * Ids do not follow declaration order: ALL is 4 and NET_IO is 5. Only ALL and RUNNING are
     * marked active.
     */
    ALL( 4, "All states ", "all", true ), 
    RUNNING( 1, "Runnable ", "running", true ),
    SLEEPING( 2, "Waiting ", "waiting", false ),
    BLOCKING( 3, "Blocked ", "blocking", false ),
    NET_IO( 5, "Net IO ", "netio", false );
    
    /**
     * Every state except ALL.
     */
    public static ThreadState[] runningStates = new ThreadState[] { RUNNING, SLEEPING, BLOCKING, NET_IO };
    
	public static ThreadState fromXmlValue( String xmlValue ) {

		if( xmlValue == null ) {
			// A missing value means RUNNING, while an unknown one gives null.
			return RUNNING;
		}

		for( ThreadState threadState : values() ) {
			if( threadState.getCode().equals( xmlValue ) ) {
				return threadState;
			}
		}
		return null;
	}

	public static ThreadState fromLabel( String label ) {

		if( label == null ) {
			return RUNNING;
		}

		for( ThreadState threadState : values() ) {
			// Labels are trimmed before comparing, so "Net IO" finds NET_IO.
			if( threadState.getLabel().trim().equals( label ) ) {
				return threadState;
			}
		}
		return null;
	}

	/**
	 * Unknown ids such as 0 give null rather than an exception, unlike TimeType.fromId.
	 */
	public static ThreadState fromId( int id ) {
		for( ThreadState threadState : values() ) {
			if( threadState.getId() == id ) {
				return threadState;
			}
		}
		return null;
	}
	
	private int id;
	private String label;
	private String xmlValue;
	private boolean active;

	private ThreadState( int id, String label, String xmlValue, boolean active ) {
		this.id = id;
		this.label = label;
		this.xmlValue = xmlValue;
		this.active = active;
	}

	public int getId() {
		return id;
	}

	public String getLabel() {
		return label;
	}
	
	public String getCode() {
		return xmlValue;
	}

	public boolean isActive() {
		return active;
	}
	
	@Override
	public String toString() {
		return label;
	}
}
