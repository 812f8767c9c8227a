/*
 * Lists the scopes a request can aggregate by, each with a wire id, a display label and an XML
 * code; lookups go by code or by label.
 */
package com.zendeno.core.comm.request;

public enum ScopeType implements CodedValue {
	METHOD(0, "Methods ", "method"),
	CLASS(1, "Classes ", "class"),
	PACKAGE(2, "Packages ", "package"),
	J2EE_COMPONENTS(3, "Java EE Components ", "component");

	/**
	 * METHOD is left out of the selectable scopes, and the getter returns this same array on every
	 * call.
	 */
	private static final ScopeType[] selectableScopes = new ScopeType[] {CLASS, PACKAGE,J2EE_COMPONENTS};

	public static ScopeType[] getSelectableScopes() {
		return selectableScopes;
	}

	public static ScopeType fromXmlValue(String xmlValue) {
		if(xmlValue==null) {
			// A missing value means METHOD, while an unrecognized one gives null.
			return METHOD;
		}

		for (ScopeType scopeType : values()) {
			if(scopeType.getCode().equals(xmlValue)) {
				return scopeType;
			}
		}

		return null;
	}

	public static ScopeType fromLabel(String label) {
		if(label==null) {
			return METHOD;
		}

		for (ScopeType scopeType : values()) {
			// Labels carry a trailing space that is trimmed before comparing, so "Classes" matches
			// CLASS but "Classes " does not.
			if(scopeType.getLabel().trim().equals(label)) {
				return scopeType;
			}
		}

		return null;
	}

	private int id;
	private String label;
	private String xmlValue;

	ScopeType(int id, String label, String xmlValue) {
		this.id = id;
		this.label = label;
		this.xmlValue = xmlValue;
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

	@Override
	public String toString() {
		return label;
	}
}
