/*
 * Wraps one event registration field (EventField) with the extra state a form renderer needs. It
 * keeps a fieldType string that the is...Field checks compare against, display flags and text set
 * through setters, two attribute maps and an ordered option map filled one entry at a time. Some
 * getters pass straight through to the wrapped EventField: interaction id, name, value, input
 * type, and the required and default flags. Element ids for the error span and the hidden input
 * are built from the interaction id.
 */
package com.adobe.connect.core.models.impl;

import com.adobe.connect.core.info.EventField;
import com.adobe.connect.core.info.MultipleChoiceOption;
import com.adobe.connect.core.util.ConnectUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FormField {

	private String label;
	private String title;
	private String type;
	private boolean isReadonly;
	private boolean isDisabled;
	private boolean isRequired;
	private String passwordHint;
	private String description;
	private String fieldType;
	private boolean isHintDiv;
	private EventField eventField;
	private String value;
	private HashMap<String,String> inputAttributeMap = new HashMap<String, String>();
	private HashMap<String,String> negateInputAttributeMap = new HashMap<String, String>();
	/**
	 * Insertion order is kept, so options come back in the order they were first put; putting an
	 * existing index replaces the option but keeps its original place.
	 */
	private Map<Integer, MultipleChoiceOption> selectOptionsFields = new LinkedHashMap<Integer, MultipleChoiceOption>();
	private String socialProfileName;

	/**
	 * Both arguments must be non-null: the is...Field checks call fieldType.equals, and the
	 * pass-through getters dereference eventField.
	 */
	public FormField(EventField eventField, String fieldType) {
		this.eventField = eventField;
		this.fieldType = fieldType;
	}

	public HashMap<String,String> getInputAttributeMap() {
		return inputAttributeMap;
	}

	public HashMap<String,String> getNegateInputAttributeMap() {
		return negateInputAttributeMap;
	}

	public String getInteractionID() {
		return eventField.getInteractionId();
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public boolean isReadonly() {
		return isReadonly;
	}

	public void setReadonly(boolean isReadonly) {
		this.isReadonly = isReadonly;
	}

	public boolean isDisabled() {
		return isDisabled;
	}

	public void setDisabled(boolean isDisabled) {
		this.isDisabled = isDisabled;
	}

	public boolean isRequired() {
		return isRequired;
	}

	public void setRequired(boolean isRequired) {
		this.isRequired = isRequired;
	}

	public String getPasswordHint() {
		return passwordHint;
	}

	public void setPasswordHint(String passwordHint) {
		this.passwordHint = passwordHint;
	}

	/**
	 * Taken from the wrapped EventField, not from this object, and HTML-escaped through
	 * ConnectUtil before it is returned.
	 */
	public String getDescription() {
		return ConnectUtil.escapeHtml(eventField.getDescription());
	}

	public String getFieldType() {
		return this.fieldType;
	}

	public boolean isTextBlockField() {
		return fieldType.equals("textblockfield");
	}

	public boolean isHintDiv() {
		return isHintDiv;
	}

	public void setHintDiv(boolean isHintDiv) {
		this.isHintDiv = isHintDiv;
	}

	/**
	 * For interaction id q12 this gives q12_errorMessage; getHiddenID follows the same pattern
	 * with _hidden.
	 */
	public String getSpanErrorID() {
		return getInteractionID() + "_errorMessage";
	}

	public boolean normalInputTag() {
		return !isReadonly() && !isRequired() && !isDisabled();
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	/**
	 * Adds one entry, or overwrites it if the attribute name is already present. The getter
	 * returns the live map, so callers can also change it directly.
	 */
	public void setInputAttributeMap(String attrName, String attrValue) {
		inputAttributeMap.put(attrName, attrValue);
	}

	public void setNegateInputAttributeMap(String attrName, String attrValue) {
		this.negateInputAttributeMap.put(attrName, attrValue);
	}

	public String getHiddenID() {
		return eventField.getInteractionId() + "_hidden";
	}

	public boolean isTextField() {
		return fieldType.equals("textfield");
	}

	public boolean isRadioGroupField() {
		return fieldType.equals("yesnofield");
	}

	public boolean isTrackingField() {
		return fieldType.equals("trackingfield");
	}

	public boolean isHiddenField() {
		return fieldType.equals("hiddenfield");
	}

	public boolean isCheckBoxField() {
		return fieldType.equals("checkboxfield");
	}

	public boolean isSelectField() {
		return fieldType.equals("multiplechoicefield");
	}

	/**
	 * Case-sensitive exact match on the string true, so TRUE or 1 count as false.
	 */
	public boolean isDefaultValue() {
		return eventField.getDefaultValue().equals("true");
	}

	public String getEventName() {
		return eventField.getName();
	}

	public String getEventValue() {
		return eventField.getValue();
	}

	public void setSelectOptionsFields(Integer index, MultipleChoiceOption option) {
		selectOptionsFields.put(index, option);
	}

	/**
	 * Copies the values into a new list in insertion order, so changes to the list leave the
	 * stored options untouched.
	 */
	public List<MultipleChoiceOption> getSelectOptionFields() {
		return new ArrayList<>(selectOptionsFields.values());
	}

	public String getInteractionType() {
		return eventField.getInputDataType();
	}

	/**
	 * Reads the wrapped EventField's flag, unlike isRequired, which returns the local flag set
	 * through setRequired.
	 */
	public boolean isFieldRequired() {
		return eventField.getIsRequired().equals("true");
	}

	public boolean isSocialProfileField() {
		return fieldType.equals("socialprofile");
	}

	public String getSocialProfileName() {
		return socialProfileName;
	}

	public void setSocialProfileName(String socialProfileName) {
		this.socialProfileName = socialProfileName;
	}

}
