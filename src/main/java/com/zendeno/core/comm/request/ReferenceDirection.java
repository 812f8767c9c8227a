/*
 * Names the direction of a reference with a numeric code, a display name and an XML value;
 * toString returns the XML value, so fromXmlValue(d.toString()) gives d back.
 */
package com.zendeno.core.comm.request;

public enum ReferenceDirection {
	INCOMING(1,"incoming reference","incoming"),
	OUTGOING(2,"outgoing reference","outgoing"),
	MIXED(3,"reference","mixed");

	private int code;
	private String longName;
	private String xmlValue;

	ReferenceDirection(int code, String longName, String xmlValue) {
		this.code = code;
		this.longName = longName;
		this.xmlValue = xmlValue;
	}

	public String getXmlValue() {
		return xmlValue;
	}

	public String getDisplayName(boolean plural) {
		// The plural adds "s", so INCOMING yields "incoming references".
		return plural ? longName + "s" : longName;
	}

	public int getCode() {
		return code;
	}

	@Override
	public String toString() {
		return xmlValue;
	}

	public static ReferenceDirection fromXmlValue(String xmlValue) {
		for (ReferenceDirection direction : values()) {
			if(direction.getXmlValue().equals(xmlValue)) {
				return direction;
			}
		}

		// Unknown and null values both end here.
		throw new IllegalArgumentException("unknown xmlValue " + xmlValue);
	}
}
