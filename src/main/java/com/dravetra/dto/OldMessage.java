/*
 * Holds one message record read from JSON: flags, times, chats, and four text/recording detail
 * blocks for the message, patient, sender and hospital. Most members only return fields.
 * getDisplayName, getUrlsToPlay and isRecording combine the detail blocks. Each of them prefers
 * fromInfo over patientInfo and treats a null block or an empty string as absent.
 */
package com.dravetra.dto;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;

public class OldMessage implements Serializable {
	String id;
	String user;
	String account;
	String origin;
	boolean urgent;
	boolean read;
	boolean deleted;
	boolean active;
	String number;
	DateTime dob;
	DateTime created;
	String processed;
	DateTime sent;
	String simple;
	String url;
	String room;
	
	List<OldChat> oldChats;

	/**
	 * The JSON key "message" fills messageInfo. Likewise "patient", "from" and "hospital" fill the
	 * three fields below.
	 */
	@SerializedName("message")
	MessageDetails messageInfo; 

	@SerializedName("patient")
	MessageDetails patientInfo; 

	@SerializedName("from")
	MessageDetails fromInfo; 

	@SerializedName("hospital")
	MessageDetails hospitalInfo; 
	
	public static class MessageDetails implements Serializable {
		String text;
	    String recording;
		public String getText() {
			return text;
		}
		public String getRecording() {
			return recording;
		}
	}

	public String getId() {
		return id;
	}

	public String getUser() {
		return user;
	}

	public String getAccount() {
		return account;
	}

	public String getOrigin() {
		return origin;
	}

	public boolean isUrgent() {
		return urgent;
	}

	public boolean isRead() {
		return read;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public boolean isActive() {
		return active;
	}

	public String getNumber() {
		return number;
	}

	public DateTime getDob() {
		return dob;
	}

	public DateTime getCreated() {
		return created;
	}

	public String getProcessed() {
		return processed;
	}

	public DateTime getSent() {
		return sent;
	}

	public String getSimple() {
		return simple;
	}

	public String getUrl() {
		return url;
	}
	
	public List<OldChat> getChats() {
		return oldChats;
	}

	public MessageDetails getMessageInfo() {
		return messageInfo;
	}

	public MessageDetails getPatientInfo() {
		return patientInfo;
	}

	public MessageDetails getFromInfo() {
		return fromInfo;
	}

	public MessageDetails getHospitalInfo() {
		return hospitalInfo;
	}

	public String getRoom() {
		return room;
	}

	/**
	 * Uses the sender text if it is non-empty, else the patient text, else "", so the result is
	 * never null. For example, a sender text of "" and a patient text of "Ann" gives "Ann".
	 */
	public String getDisplayName() {
		return fromInfo != null && StringUtils.isNotEmpty(fromInfo.getText()) ? fromInfo.getText() : 
		patientInfo != null && StringUtils.isNotEmpty(patientInfo.getText()) ? patientInfo.getText() : "";
	}
	
	public List<String> getUrlsToPlay() {
		// Capacity 2 because at most two URLs are added: one of the sender or patient recordings,
		// then the message recording.
		List<String> urlsToPlay = new ArrayList<String>(2);
		// The sender and patient recordings exclude each other, so if both exist only the sender
		// one is returned.
		if (fromInfo != null && StringUtils.isNotEmpty(fromInfo.getRecording())) {
			urlsToPlay.add(fromInfo.getRecording());
		} else if (patientInfo != null && StringUtils.isNotEmpty(patientInfo.getRecording())) {
			urlsToPlay.add(patientInfo.getRecording());
		}
		// Checked independently and appended last, so a non-empty list always starts with the
		// sender or patient URL when there is one.
		if (messageInfo != null && StringUtils.isNotEmpty(messageInfo.getRecording())) {
			urlsToPlay.add(messageInfo.getRecording());
		}
		return urlsToPlay;
	}

	/**
	 * True exactly when getUrlsToPlay would return a non-empty list, because it runs the same
	 * three checks.
	 */
	public boolean isRecording() {
		boolean isRecording = false;
		if (fromInfo != null && StringUtils.isNotEmpty(fromInfo.getRecording())) {
			isRecording = true;
		} else if (patientInfo != null && StringUtils.isNotEmpty(patientInfo.getRecording())) {
			isRecording = true;
		}
		if (messageInfo != null && StringUtils.isNotEmpty(messageInfo.getRecording())) {
			isRecording = true;
		}
		return isRecording;
	}
}
