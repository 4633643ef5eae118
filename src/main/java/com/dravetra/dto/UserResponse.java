/*
 * Wraps one User, where success needs both the user and a non-empty id on it.
 */
package com.dravetra.dto;

import org.apache.commons.lang3.StringUtils;

public class UserResponse extends BaseResponse {
	
	User user;

	public User getUser() {
		return user;
	}

	@Override
	public boolean isSuccess() {
		return user != null && StringUtils.isNotEmpty(user.getId());
	}
}
