/*
 * A list of users nested under the "_embedded" JSON key. getUsers returns null when that block is
 * absent.
 */
package com.dravetra.dto;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class UsersResponse extends BaseResponse {

	@SerializedName("_embedded")
	Embedded embedded;
	
	static public class Embedded {
		List<User> users;
		public List<User> getUsers() {
			return users;
		}
	}
	
	// convenience method
	public List<User> getUsers() {
		return embedded != null ? embedded.getUsers(): null;
	}

	@Override
	public boolean isSuccess() {
		// The null check comes first, so size() is never called on null. An empty list yields
		// false, and only the first user's id is checked, never later entries.
		return getUsers() != null && getUsers().size() > 0 && StringUtils.isNotEmpty(getUsers().get(0).getId());
	}
}
