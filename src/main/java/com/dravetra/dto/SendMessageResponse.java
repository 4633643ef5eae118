package com.dravetra.dto;

public class SendMessageResponse extends BaseResponse {

    Message message;

    /**
     * Success means the server returned the sent message.
     */
    @Override
    public boolean isSuccess() {
        return message != null;
    }

    public void setMessage(Message message) {
        this.message = message;
    }
}
