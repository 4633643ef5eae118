// Stand-in for Facebook Conceal's com.facebook.crypto.Entity: the name that Crypto binds to the
// encrypted data, so data written for one entity can't be read as another.
package com.facebook.crypto;

public class Entity {

    final String name;

    public Entity(String name) {
        this.name = name;
    }
}
