/*
 * Turns a base64-encoded JSON object into a flat map of string attributes. It also keeps the
 * original encoded text so getIdpData can hand it on unchanged.
 */
package com.adobe.connect.core.info;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.sling.commons.json.JSONException;
import org.apache.sling.commons.json.JSONObject;

public class IDPSocialProfile {
	private Map<String, String> attributes;
	
	private final String base64Value;

	public IDPSocialProfile(final String userProfileBase64) throws JSONException, UnsupportedEncodingException {
		// Decodes the bytes as UTF-8. If the text is not a JSON object, the JSONObject constructor
		// throws JSONException.
		String userProfileJSON =  new String(Base64.decodeBase64(userProfileBase64), "UTF-8");
        attributes = new HashMap<String, String>();
        
        JSONObject userProfile = new JSONObject(userProfileJSON);
        Iterator<String> iterator = userProfile.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            attributes.put(key, userProfile.getString(key));
        }
        this.base64Value = userProfileBase64;
	}

	public String getAttribute(String key) {
		return attributes.get(key);
	}
	
	/**
	 * getAttribute returns null for an absent key, so use this method to test whether a key is
	 * present.
	 */
	public boolean containsAttribute(String key) {
		return attributes.containsKey(key);
	}
	
	public String getIdpData() {
		return this.base64Value; 
	}
	
}
