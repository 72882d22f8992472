/*
 * Collects dropped messages as text in a buffer that callers can read or clear.
 */
package com.vallenix.insight.util;

public class SimpleExceptionHandler implements ExceptionHandler {

	private StringBuffer buffer = new StringBuffer();
	
	public void clearBuffer() {
		buffer.setLength(0);
	}
	
	@Override
	public void handle(String moabMessage, Throwable e) {
		String droppedMessage = "Message was dropped: " + moabMessage;
		// Entries run together with no separator, and the throwable is ignored.
		buffer.append(droppedMessage);
	}
	
	public String getLoggedMessages() {
		return buffer.toString();
	}
}
