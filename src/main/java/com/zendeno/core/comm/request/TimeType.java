/*
 * Pairs each time measure with a numeric id and a display label.
 */
package com.zendeno.core.comm.request;

public enum TimeType {
	ELAPSED( 1, "Elapsed time" ), 
	ESTIMATED_CPU( 2, "Estimated CPU time" );

	public static TimeType fromId( int id ) {
		for( TimeType timeType : values() ) {
			if( timeType.getId() == id ) {
				return timeType;
			}
		}

		// An unknown id is treated as impossible and throws AssertionError rather than returning
		// null.
		throw new AssertionError( "no time type with id " + id + " found" );
	}
	
	private int id;
	private String label;

	private TimeType( int id, String label ) {
		this.id = id;
		this.label = label;
	}

	public int getId() {
		return id;
	}
	
	@Override
	public String toString() {
		return label;
	}
}
