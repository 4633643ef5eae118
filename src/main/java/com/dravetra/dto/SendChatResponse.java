/*
 * Response carrying one Chat, where success means the chat is non-null. setChat lets code supply
 * the chat after parsing.
 */
package com.dravetra.dto;

public class  SendChatResponse extends BaseResponse{

	Chat chat;

	@Override
	public boolean isSuccess() {
		return chat != null;
	}

	public Chat getChat() {
		return chat;
	}

	public void setChat(Chat chat) {
		this.chat = chat;
	}
}
