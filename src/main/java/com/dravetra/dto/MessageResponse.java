/*
 * Wraps one server message; setMessage(null) turns the response into a failure.
 */
package com.dravetra.dto;

public class MessageResponse extends BaseResponse {

    Message message;

    /**
     * Success means a message came back.
     */
    @Override
    public boolean isSuccess() {
        return message != null;
    }

    public Message getMessage() {
        return message;
    }

    public void setMessage(Message message) {
        this.message = message;
    }
}
