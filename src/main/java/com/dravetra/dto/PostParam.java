package com.dravetra.dto;

import org.apache.http.NameValuePair;

/**
 * A name and value sent in a form-encoded request body.
 */
public class PostParam implements NameValuePair {
    String name;
    String value;

    public PostParam(String name, String value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getValue() {
        return value;
    }
}
