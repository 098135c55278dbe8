/*
 * Holds one time zone choice: an id, its display value and whether it is preselected, all set only
 * by the constructor.
 */
package com.adobe.connect.core.models.impl;

public class TimeZoneImpl {
	private String id;
	private String Value;
	private boolean isSelected;

	public String getId() {
		return id;
	}

	public String getValue() {
		return Value;
	}

	public boolean getSelected() {
		return isSelected;
	}

	public TimeZoneImpl(String id, String value, boolean selected) {
		super();
		this.id = id;
		this.Value = value;
		this.isSelected = selected;
	}
}
