package com.vallenix.insight.zmq.security;

/**
 * Thrown when Insight is configured to use Message Queue encryption, but the received message is not encrypted
 *
 */
public class KeyConfiguredButMessageNotEncodedException extends Exception {

}
