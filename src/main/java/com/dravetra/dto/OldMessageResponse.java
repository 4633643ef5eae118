/*
 * Response wrapper for a single OldMessage, where success means the message was non-null.
 */
package com.dravetra.dto;

public class OldMessageResponse extends BaseResponse {

	OldMessage message;
	
	@Override
	public boolean isSuccess() {
		return message != null;
	}
	
	public OldMessage getMessage() {
		return message;
	}
}
