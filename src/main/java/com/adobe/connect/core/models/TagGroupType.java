package com.adobe.connect.core.models;
public enum TagGroupType { EVENT_TAGS, FEATURED_EVENT_TAGS }
