package com.dravetra.dto;

/**
 * The body the server sends with an error status.
 */
public class ErrorStream {
    String detail;
    String message;

    public String getDetail() {
        return detail;
    }

    public String getMessage() {
        return message;
    }
}
