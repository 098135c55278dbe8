/*
 * Prepares params for saving an email template, delegates to CreateOrUpdateTemplate.execute and
 * returns its result. It sets template-type to the email type and picks the target folder from
 * template-access: "private" sends the template to en/events/email/private/<principal-id> with
 * is-shared false, and any other value sends it to the shared email folder.
 */
package com.adobe.connect.core.action.impl;

import com.adobe.connect.client.xmlapi.APIException;
import com.adobe.connect.core.servlets.exception.ConnectServiceException;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CreateOrUpdateEmailTemplate extends CreateOrUpdateTemplate {
    private final Logger logger = LoggerFactory.getLogger(this.getClass().getName());

    @Override
    public Map<String, Object> execute(Map<String, Object> params) throws ConnectServiceException, APIException {
        params.put("template-type", new String[] { "template-type-email" });
        // template-access must be present, because its array is indexed before the null check;
        // principal-id is read as a plain String.
        String templateAccess = ((String[]) params.get("template-access"))[0];
        String principalId = (String) params.get("principal-id");
        if (templateAccess != null && templateAccess.equals("private")) {
            params.put("is-shared", new String[] { "false" });
            params.put("tgt-path", new String[] { "en/events/email/private/" + principalId });
        } else {
            params.put("is-shared", new String[] { "true" });
            params.put("tgt-path", new String[] { "en/events/email/shared" });
        }
        return super.execute(params);
    }
}
