package com.dravetra.dto;

/**
 * Status values a message can be set to.
 */
public enum MessageStatus {
    DELETED, READ, CLOSED
}
