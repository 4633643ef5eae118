package com.dravetra.exceptions;

public enum ErrorCodes {

    /**
     * Catch-all for failures that fit none of the codes below.
     */
    DEFAULT,

    /** Happens when there is a problem with network connection. */
    NETWORK,

    /** The requested resource exists, but it doesn't has content. */
    HTTP_NO_CONTENT,

    /** This HTTP error happens only if user wants to do something that requires authentication. */
    HTTP_UNAUTHORIZED,

    /** The requested resources has not been found. */
    HTTP_NOT_FOUND,

    /** Request wants to perform an invalid action. */
    HTTP_BAD_REQUEST,

    /** An error remains unexpected on server. */
    HTTP_INTERNAL_ERROR,

    /** User is not allowed for this action. */
    HTTP_FORBIDDEN

}
