/*
 * Status codes carried in control responses; the control processor here sends OK and
 * INTERNAL_ERROR.
 */
package com.vallenix.insight.zmq.processors;

public enum CommandResponseType {
    OK, INTERNAL_ERROR, BAD_REQUEST, NOT_FOUND
}
