/*
 * Callback for a message whose handling failed with a throwable.
 */
package com.vallenix.insight.util;

public interface ExceptionHandler {
	
	void handle(String moabMessage, Throwable e);
	
}
