/*
 * Builds the CSS class and sign-in URL for one social identity provider, reading the provider's
 * scope and CSS name once at construction.
 */
package com.adobe.connect.core.models.impl;

import com.adobe.connect.core.info.IDPSocialProvider;

/**
 * Model class for social link anchor tag.
 */
public class SocialIDPLink {

	private String idpAuthUrl;
	private String scope;
	private IDPSocialProvider socialProvider;
	private String className;

	public SocialIDPLink(String url, IDPSocialProvider provider) {
		idpAuthUrl = url;
		socialProvider = provider;
		scope = provider.getScope();
		String cssFriendlyName = provider.getCSSFriendlyName();
		className = "event_sso_link event_sso_link_" + cssFriendlyName;
	}

	/**
	 * Appends with &, so the base URL needs an existing query; scope x gives ...&idp-provider=x.
	 */
	public String getIdpAuthUrl() { return idpAuthUrl + "&idp-provider=" + scope; }

	public String getClassName() { return className; }
}
