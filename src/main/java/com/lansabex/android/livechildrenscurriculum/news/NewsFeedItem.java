/*
 * Holds one news feed item: title and description are what NewsFeedListAdapter shows, url can be
 * read back, and id, guid and createTime are set but never read through this class.
 */
package com.lansabex.android.livechildrenscurriculum.news;

import java.util.Date;

/**
 * An item of a news feed; its page is at its URL.
 */
public class NewsFeedItem {

	private String id;
	private String title;
	private String description;
	private String guid;
	private String url;
	private Date createTime;

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}
}
