/*
 * Response wrapper for a list of OldMessage, where success means the list is non-null, even when
 * it is empty.
 */
package com.dravetra.dto;

import java.util.List;

public class OldMessagesResponse extends BaseResponse {

	List<OldMessage> messages;
	
	@Override
	public boolean isSuccess() {
		return messages != null;
	}
	
	public List<OldMessage> getMessages() {
		return messages;
	}
}
