/*
 * Response to a message update that carries the resulting OldMessage and reports success whenever
 * that message is non-null.
 */
package com.dravetra.dto;

public class UpdateMessageResponse extends BaseResponse{
    OldMessage message;

    @Override
    public boolean isSuccess() {
        return message != null;
    }

    public OldMessage getMessage() {
        return message;
    }
}
