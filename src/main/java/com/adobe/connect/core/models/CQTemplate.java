/*
 * Immutable holder pairing a template id with a template name, both set once by the constructor.
 */
package com.adobe.connect.core.models;

/**
 * Model class for getting the template referenced configured.
 */
public class CQTemplate {
    /**
     * Final and never reassigned; either may be null if passed so.
     */
    private final String TEMPLATE_ID;
    private final String TEMPLATE_NAME;

    public CQTemplate(String templateId, String templateName) {
        this.TEMPLATE_ID = templateId;
        this.TEMPLATE_NAME = templateName;
    }

    public String getTemplateId() {
        return TEMPLATE_ID;
    }

    public String getTemplateName() {
        return TEMPLATE_NAME;
    }
}
