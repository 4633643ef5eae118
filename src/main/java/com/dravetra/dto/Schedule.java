/*
 * A time slot with start and end times, plus a user and group read from the "_embedded" JSON key.
 * Schedules sort by start time, then by end time.
 */
package com.dravetra.dto;

import com.google.gson.annotations.SerializedName;

import org.joda.time.DateTime;

public class Schedule implements Comparable<Schedule> {
	String id;
	DateTime start;		
	DateTime end;		
	@SerializedName("_embedded")
	Embedded embedded;

	static public class Embedded {
		User user;
		Group group;
		
		public User getUser() {
			return user;
		}
		public Group getGroup() {
			return group;
		}
	}
	
	public String getId() {
		return id;
	}
	public DateTime getStart() {
		return start;
	}
	public DateTime getEnd() {
		return end;
	}
	/**
	 * Returns null when no "_embedded" block was read, so callers must check before using the user
	 * or the group.
	 */
	public User getUser() {
		return embedded != null ? embedded.getUser(): null;
	}
	public Group getGroup() {
		return embedded != null ? embedded.getGroup(): null;
	}

	@Override
	public int compareTo(Schedule another) {
		// Ties on start fall through to end. For example, two slots starting at 9:00 and ending at
		// 10:00 and 11:00 order the 10:00 one first. A null start on this object throws
		// NullPointerException.
		int compareValue = getStart().compareTo(another.getStart());
		if (compareValue == 0) {
			compareValue = getEnd().compareTo(another.getEnd());
		}
		return compareValue;
	}
}
