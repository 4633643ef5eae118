package com.dravetra.exceptions;

import com.dravetra.dto.ErrorStream;

/**
 * Custom exceptions with error codes. They always have a error code and an error description.
 */
public class ErrorCodeException extends Exception {

    /** The error code */
    private ErrorCodes errorCode;
    /** The error message */
    private String errorMessage;
    /** A friendly error message related to the code (maybe showed to user) */
    private String userMessage;
    /** The {@link com.dravetra.dto.ErrorStream} object with more error info (if any). */
    private ErrorStream errorStream;

    /**
     * Constructor
     * @param code The error code
     * @param errorMessage The error message associated to the errorCode (Technical)
     * @param userMessage The error message
     */
    public ErrorCodeException(ErrorCodes code, String errorMessage, String userMessage) {
        // The exception message prefixes the enum name, e.g. "NETWORK timeout".
        super(code + " " + errorMessage);
        this.errorCode = code;
        this.errorMessage = errorMessage;
        this.userMessage = userMessage;
    }

    /**
     * Constructor (no friendly message)
     * @param code The error code
     * @param errorMessage The error message
     */
    public ErrorCodeException(ErrorCodes code, String errorMessage) {
        // userMessage stays null here, so getUserMessage returns null unless an ErrorStream is
        // set.
        super(code + " " + errorMessage);
        this.errorCode = code;
        this.errorMessage = errorMessage;
    }
    
    /**
     * @return The error code
     */
    public ErrorCodes getErrorCode() {
        return this.errorCode;
    }

    /**
     * @return The error message
     */
    public String getErrorMessage() {
        return this.errorMessage;
    }

    /**
     * @return The error user message
     */
    public String getUserMessage() {
        // If there is an {@link ErrorStream} the error description is taken from there, otherwise
        // the instance message is used.
        return errorStream != null ?
                errorStream.getDetail() != null ? errorStream.getDetail() : errorStream.getMessage() : userMessage;
    }

    /**
     * Gets the {@link com.dravetra.dto.ErrorStream} object associated to this {@code errorCode}
     * @return The {@link com.dravetra.dto.ErrorStream}
     */
    public ErrorStream getErrorStream() {
        return this.errorStream;
    }

    /**
     * Sets the {@link com.dravetra.dto.ErrorStream} object associated to this {@code errorCode}
     * @param errorStream The {@link com.dravetra.dto.ErrorStream}
     */
    public void setErrorStream(ErrorStream errorStream) {
        // Once set, getUserMessage prefers the stream's detail, then its message, over the
        // constructor's userMessage.
        this.errorStream = errorStream;
    }
}
