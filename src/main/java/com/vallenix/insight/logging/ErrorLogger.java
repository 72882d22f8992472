/*
 * Exposes a single public static SLF4J logger named after this class.
 */
package com.vallenix.insight.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ErrorLogger {
    public static final Logger log = LoggerFactory.getLogger(ErrorLogger.class);
}
