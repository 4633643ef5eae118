/*
 * A user record with contact data, role, group, channel, "_links" and a nested Name. toString
 * builds a display name from the title, first name and last name.
 */
package com.dravetra.dto;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;

public class User implements Serializable {
	String id;
	String email;
	Name name;
	String phone;
	String role;
	Group group;
	String channel;
	@SerializedName("_links")
	Links links;

	public static class Name implements Serializable{
		String title;
		String first;
		String last;
		
		public String getFirst() {
			return first;
		}
		public String getLast() {
			return last;
		}
		public String getTitle() {
			return title;
		}
		public String toString() {
			// A missing part prints as "null". For example, first "Ann" with no last name gives
			// "Ann null".
			return first + " " + last;
		}
	}

	public String getChannel(){return channel;}

	public String getEmail() {
		return email;
	}

	public Group getGroup() {
		return group;
	}

	public String getId() {
		return id;
	}

	public Name getName() {
		return name;
	}

	public String getPhone() {
		return phone;
	}

	public Links getLinks() {
		return links;
	}

	public String getRole() {
		return role;
	}
	
	/**
	 * Adds the title and a space only when the title is not blank. For example, "Dr", "Ann" and
	 * "Lee" give "Dr Ann Lee". A null name throws NullPointerException.
	 */
	public String toString() {
		StringBuilder builder = new StringBuilder();
		if (StringUtils.isNotBlank(name.getTitle())) {
			builder.append(name.getTitle()).append(" ");
		}
		builder.append(name.toString());
		return builder.toString();
	}
}
