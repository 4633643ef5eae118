/*
 * Read-only participant state holding an id, read and archived flags, and last as an Integer,
 * which stays null when never set rather than defaulting to 0.
 */
package com.dravetra.dto;

import java.io.Serializable;

public class Participant implements Serializable {
	private String id;
	private boolean read;
	private boolean archived;
	private Integer last;
	public String getId() {
		return id;
	}
	public boolean isRead() {
		return read;
	}
	public boolean isArchived() {
		return archived;
	}
	public Integer getLast() {
		return last;
	}
}
