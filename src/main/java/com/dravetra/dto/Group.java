/*
 * Read-only group id and name; no constructor or setters fill them.
 */
package com.dravetra.dto;

import java.io.Serializable;

public class Group implements Serializable {
    String id;
    String name;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
