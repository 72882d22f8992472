package com.vallenix.insight.zmq.security;

/**
 * Thrown when Insight cannot decode an encrypted message as it has no configured password
 *
 */
public class MessageEncodedWithNoKeyException extends Exception {

}
