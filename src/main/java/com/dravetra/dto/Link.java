package com.dravetra.dto;

import java.io.Serializable;

/**
 * A single link whose text form is its href.
 */
public class Link implements Serializable {

    String href;

    @Override
    public String toString() {
        return href;
    }
}
