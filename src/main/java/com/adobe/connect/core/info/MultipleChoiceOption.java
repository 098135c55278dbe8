/*
 * Describes one answer choice of a question. Description, display sequence and interaction id are
 * fixed at construction, while title, value, desc and a map of input attributes are filled in
 * later through setters. compareTo sorts options by their numeric display sequence.
 */
package com.adobe.connect.core.info;

import java.util.HashMap;

public class MultipleChoiceOption implements Comparable<MultipleChoiceOption> {
    private final String description;
    private final String displaySeq;
    private final String interactionId;
    /**
     * These three stay null until their setters are called. desc is a separate field from the
     * final description.
     */
    private String title;
    private String value;
    private String desc;

    private HashMap<String, String> inputAttributeMap = new HashMap<String, String>();

    public MultipleChoiceOption() {
        description = "";
        interactionId = "";
        displaySeq = "";
    }

    public MultipleChoiceOption(String description, String displaySeq, String interactionId) {
        this.description = description;
        this.displaySeq = displaySeq;
        this.interactionId = interactionId;
    }

    public String getInteractionId() {
        return interactionId;
    }

    public String getDisplaySeq() {
        return displaySeq;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Compares numerically, not as text: "10" against "2" gives 8, so "2" sorts first. A
     * non-numeric sequence throws NumberFormatException.
     */
    @Override
    public int compareTo(MultipleChoiceOption o) {
        Integer oSeq = new Integer(o.getDisplaySeq());
        Integer seq = new Integer(this.getDisplaySeq());

        return seq - oSeq;

    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public HashMap<String, String> getInputAttributeMap() {
        return inputAttributeMap;
    }

    /**
     * Adds one entry, or replaces the entry already under that key. getInputAttributeMap returns
     * this same live map.
     */
    public void setInputAttributeMap(String key, String value) {
        this.inputAttributeMap.put(key, value);
    }
}
