package com.dravetra.dto;

/**
 * A four-digit PIN and a random id without dashes, as UserClient.createAuthRequest makes them.
 */
public class AuthRequest {
    String pin;
    String uuid;

    public AuthRequest(String pin, String uuid) {
        this.pin = pin;
        this.uuid = uuid;
    }
}
