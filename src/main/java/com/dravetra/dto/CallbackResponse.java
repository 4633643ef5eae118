package com.dravetra.dto;

public class CallbackResponse extends BaseResponse {

    String status;

    public String getStatus() {
        return status;
    }

    @Override
    public boolean isSuccess() {
        // Only the exact status "queued" counts as success; any other value or null fails.
        return "queued".equals(status);
    }
}
