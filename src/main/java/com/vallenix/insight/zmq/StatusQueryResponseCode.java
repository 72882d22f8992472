/*
 * Response codes for status queries, each carrying an HTTP-style number, such as 200 for OK.
 */
package com.vallenix.insight.zmq;

public enum StatusQueryResponseCode {
    
    // Copies HTTP status codes
    OK(200),
    INTERNAL_ERROR(500),
    BAD_REQUEST(400);
    
    private final Integer value;

    private StatusQueryResponseCode(Integer type) {
        this.value = type;
    }

    public Integer getValue() {
        return value;
    }
    
}
