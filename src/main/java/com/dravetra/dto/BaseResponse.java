package com.dravetra.dto;

import org.apache.commons.lang3.StringUtils;

/**
 * Common fields for API responses; each subclass decides what counts as success.
 */
public abstract class BaseResponse {

    protected String userMessageTitle;

    protected String userMessageDescription;

    protected int responseCode;

    public String getUserMessageTitle() {
        // A null or empty title falls back to a generic error title, so callers always get text to
        // show.
        return StringUtils.isEmpty(userMessageTitle) ? "System Error" : userMessageTitle;
    }

    public void setUserMessageTitle(String userMessageTitle) {
        this.userMessageTitle = userMessageTitle;
    }

    public String getUserMessageDescription() {
        // Same fallback as the title, for a null or empty description.
        return StringUtils.isEmpty(userMessageDescription) ? "An error has occurred. Please try again." : userMessageDescription;
    }

    public void setUserMessageDescription(String userMessageDescription) {
        this.userMessageDescription = userMessageDescription;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public abstract boolean isSuccess();
}
