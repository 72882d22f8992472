/*
 * Handler that ignores every failed message and its throwable.
 */
package com.vallenix.insight.util;

public class NullExceptionHandler implements ExceptionHandler {
	@Override
	public void handle(String moabMessage, Throwable e) {
	}
}
