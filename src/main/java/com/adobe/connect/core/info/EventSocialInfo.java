/*
 * Carries the social sign-in state for one event in one account: two enable flags, the two ids and
 * the provider list. All are fixed at construction and read through getters.
 */
package com.adobe.connect.core.info;

import java.util.List;

public class EventSocialInfo {
	private final List<IDPSocialProvider> socialProviders;
	private final boolean isEventSocialEnabled;
	private final boolean isAccountSocialEnabled;
	private final long accountId;
	private final long eventId;
	

	/**
	 * The arguments alternate id then flag, account first and then event. The provider list is
	 * stored by reference, not copied.
	 */
	public EventSocialInfo(long accountId, boolean isAccountSocialEnabled, long eventId, boolean isEventSocialEnabled, List<IDPSocialProvider> socialProviders) {
         
		this.isEventSocialEnabled = isEventSocialEnabled;
		this.isAccountSocialEnabled = isAccountSocialEnabled;
		this.accountId = accountId;
		this.eventId = eventId;
		this.socialProviders = socialProviders;
	}
	
	public List<IDPSocialProvider> getSocialProviders() {
		return socialProviders;
	}

	public boolean isEventSocialEnabled() {
		return isEventSocialEnabled;
	}

	public boolean isAccountSocialEnabled() {
		return isAccountSocialEnabled;
	}

	public long getAccountId() {
		return accountId;
	}

	public long getEventId() {
		return eventId;
	}
	
}
