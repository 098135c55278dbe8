/*
 * Models one question on an event form: eleven string attributes fixed at construction and a
 * growable list of choice options. getHtml matches interactionType against the hyphenated text of
 * FieldTypes and returns a JSP file name for that kind of field, using one small FormField
 * subclass per type. compareTo orders fields by their numeric display sequence.
 */
package com.adobe.connect.core.info;

import java.util.ArrayList;
import java.util.List;

public class EventField implements Comparable<EventField> {
    private final String assetId;
    private final String description;
    private final String displaySeq;
    private final String interactionId;
    private final String interactionType;
    private final String inputDataType;
    private final String isRequired;
    private final String name;
    private final String srcInteractionId;
    private final String defaultValue;
    private final String value;

    /**
     * The only non-final field; it starts empty and grows through addChoiceOption or through the
     * list that getChoiceOptions returns.
     */
    private List<MultipleChoiceOption> choiceOptions = new ArrayList<MultipleChoiceOption>();

    /**
     * Each constant's text form, such as "fill-in" for FILL_IN, is the value interactionType must
     * equal for getHtml to recognise the field.
     */
    public enum FieldTypes {
        CHOICE, FILL_IN, HIDDEN, TRACKING_ID, TRUE_FALSE, CHECKBOX, TEXT_BLOCK;

        public String toString() {
            return super.toString().toLowerCase().replace('_', '-');
        }
    }

    /**
     * Sets every attribute to the empty string, not null. Such a field gets the unknown marker
     * from getHtml, and compareTo cannot parse its empty displaySeq.
     */
    public EventField() {
        name = "";
        description = "";
        interactionId = "";
        srcInteractionId = "";
        assetId = "";
        interactionType = "";
        inputDataType = "";
        displaySeq = "";
        isRequired = "";
        defaultValue = "";
        value = "";
    }

    /**
     * Takes eleven Strings, so swapping two arguments still compiles. Keep callers in step with
     * this parameter order.
     */
    public EventField(String assetId, String description, String displaySeq, String interactionId,
            String interactionType, String inputDataType, String isRequired, String name, String srcInteractionId,
            String defaultValue, String value) {
        this.assetId = assetId;
        this.description = description;
        this.displaySeq = displaySeq;
        this.interactionId = interactionId;
        this.interactionType = interactionType;
        this.inputDataType = inputDataType;
        this.isRequired = isRequired;
        this.name = name;
        this.srcInteractionId = srcInteractionId;
        this.defaultValue = defaultValue;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public String getDescription() {
        return description;
    }

    public String getInteractionId() {
        return interactionId;
    }

    public String getSrcInteractionId() {
        return srcInteractionId;
    }

    public String getAssetId() {
        return assetId;
    }

    public String getInteractionType() {
        return interactionType;
    }

    public String getInputDataType() {
        return inputDataType;
    }

    public String getDisplaySeq() {
        return displaySeq;
    }

    public String getIsRequired() {
        return isRequired;
    }

    /**
     * Returns the live list, not a copy, so a caller that adds to it or sorts it changes this
     * field's options.
     */
    public List<MultipleChoiceOption> getChoiceOptions() {
        return choiceOptions;
    }

    public void addChoiceOption(MultipleChoiceOption choiceOption) {
        choiceOptions.add(choiceOption);
    }

    /**
     * Checks interactionType against each FieldTypes text in turn; for example, "choice" yields
     * "multiplechoicefield.jsp". The constant's text is the receiver of equals, so a null type
     * does not throw. A null, unlisted or differently cased type, such as "FILL_IN" instead of
     * "fill-in", falls through to the unknown marker.
     */
    public String getHtml() {
        String htmlCode = null;
        FormField formField = null;

        if (FieldTypes.FILL_IN.toString().equals(interactionType)) {
            formField = new TextField(this);
            htmlCode = formField.getHtml();
        } else if (FieldTypes.CHOICE.toString().equals(interactionType)) {
            formField = new MultipleChoiceField(this);
            htmlCode = formField.getHtml();
        } else if (FieldTypes.TRUE_FALSE.toString().equals(interactionType)) {
            formField = new YesNoField(this);
            htmlCode = formField.getHtml();
        } else if (FieldTypes.TRACKING_ID.toString().equals(interactionType)) {
            formField = new TrackingField(this);
            htmlCode = formField.getHtml();
        } else if (FieldTypes.HIDDEN.toString().equals(interactionType)) {
            formField = new HiddenField(this);
            htmlCode = formField.getHtml();
        } else if (FieldTypes.CHECKBOX.toString().equals(interactionType)) {
            formField = new CheckboxField(this);
            htmlCode = formField.getHtml();
        } else if (FieldTypes.TEXT_BLOCK.toString().equals(interactionType)) {
            formField = new TextBlockField(this);
            htmlCode = formField.getHtml();
        } else {
            htmlCode = "*** UNKNOWN FIELD ***";
        }

        return htmlCode;
    }

    /**
     * Parses both display sequences and subtracts them: "3" against "5" gives 3 - 5 = -2, so this
     * field sorts first. A null, empty or non-numeric sequence makes the Integer constructor throw
     * NumberFormatException.
     */
    @Override
    public int compareTo(EventField o) {
        Integer oSeq = new Integer(o.getDisplaySeq());
        Integer seq = new Integer(this.getDisplaySeq());

        return seq - oSeq;
    }

    /**
     * Base class for the per-type views. Each view is created with the field it describes, and the
     * subclasses differ only in the fixed file name their getHtml returns.
     */
    private abstract class FormField {
        private EventField eventField = null;

        public FormField(EventField eventField) {
            this.eventField = eventField;
        }

        public EventField getEventField() {
            return this.eventField;
        }

        public abstract String getHtml();
    }

    private final class HiddenField extends FormField {
        public HiddenField(EventField eventField) {
            super(eventField);
        }

        @Override
        public String getHtml() {
            return "hiddenfield.jsp";
        }
    }

    private final class MultipleChoiceField extends FormField {
        public MultipleChoiceField(EventField eventField) {
            super(eventField);
        }

        @Override
        public String getHtml() {
            return "multiplechoicefield.jsp";
        }
    }

    private final class TextField extends FormField {
        public TextField(EventField eventField) {
            super(eventField);
        }

        @Override
        public String getHtml() {
            return "textfield.jsp";
        }
    }

    private final class TrackingField extends FormField {
        public TrackingField(EventField eventField) {
            super(eventField);
        }

        @Override
        public String getHtml() {
            return "trackingfield.jsp";
        }
    }

    private final class YesNoField extends FormField {
        public YesNoField(EventField eventField) {
            super(eventField);
        }

        @Override
        public String getHtml() {
            return "yesnofield.jsp";
        }
    }

    private final class CheckboxField extends FormField {
        public CheckboxField(EventField eventField) {
            super(eventField);
        }

        @Override
        public String getHtml() {
            return "checkboxfield.jsp";
        }
    }

    private final class TextBlockField extends FormField {
        public TextBlockField(EventField eventField) {
            super(eventField);
        }

        @Override
        public String getHtml() {
            return "textblockfield.jsp";
        }
    }

}
