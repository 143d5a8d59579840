/*
 * Plain holder for one message from the message feed; unlike the lesson types it is not
 * Serializable, so it cannot go into an Intent extra as it is.
 */
package com.lansabex.android.livechildrenscurriculum.messages;

import java.util.Date;

/**
 * A message to the user; its body is HTML.
 */
public class MessageItem {

	/**
	 * Only set; nothing in this class reads id or createdTime back.
	 */
	private int id;
	private String subject;
	private String body;
	private String userName;
	private Date createdTime;

	public void setId(int id) {
		this.id = id;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setCreatedTime(Date createdTime) {
		this.createdTime = createdTime;
	}
}
