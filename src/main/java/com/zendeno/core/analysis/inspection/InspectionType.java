package com.zendeno.core.analysis.inspection;

/**
 * The heap inspections a request can ask for.
 */
public enum InspectionType {
	/**
	 * Ordinals follow declaration order, so inserting a constant before these renumbers them.
	 */
	WEAKLY_REFERENCED,
	DUPLICATE_PRIMITIVE_WRAPPERS
}
