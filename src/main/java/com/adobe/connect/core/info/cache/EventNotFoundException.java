package com.adobe.connect.core.info.cache;

/**
 * The exception to be thrown when event is not found in cache.
 */
public class EventNotFoundException extends Exception {
}
