/*
 * A single user's details as flat fields, a User.Name and a group nested under "_embedded". The
 * name getters return "" when the whole name object is absent. They can still return null for a
 * missing part, since they pass the Name getters' values through.
 */
package com.dravetra.dto;

import com.dravetra.dto.User.Name;
import com.google.gson.annotations.SerializedName;

import org.apache.commons.lang3.StringUtils;

public class UserInfoResponse extends BaseResponse{

	String id;
	String email;
	Name name;
	String phone;
	String role;
	String channel;

	public static class Embedded {
		Group group;
		public Group getGroup() {
			return group;
		}
	}
	
	@SerializedName("_embedded")
	Embedded embedded;
	
	@SerializedName("_links")
	Links links;
	
	
	@Override
	public boolean isSuccess() {
		// Success requires only a non-empty id, and every other field may still be null.
		return StringUtils.isNotEmpty(id);
	}

	public Links getLinks() {
		return links;
	}

	public String getChannel(){return channel;}

	public String getEmail() {
		return email;
	}

	public String getId() {
		return id;
	}

	public String getFirstName() {
		// "" covers only a missing name object. A name that is present but has no first part
		// yields null.
		return name != null ? name.getFirst() : "";
	}

	public String getLastName() {
		return name != null ? name.getLast() : "";
	}

	public String getTitle() {
		return name != null ? name.getTitle() : "";
	}

	public String getPhone() {
		return phone;
	}

	public String getRole() {
		return role;
	}

	// convenience method
	public Group getGroup() {
		// Null when the "_embedded" block is absent.
		return embedded != null ? embedded.getGroup(): null;
	}
}
