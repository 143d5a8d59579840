/*
 * Holds one news feed and its items; only name and items have getters, so id, description and url
 * are written but never read through this class.
 */
package com.lansabex.android.livechildrenscurriculum.news;

import java.util.List;

/**
 * A news feed of the publisher, with its items.
 */
public class NewsFeed {

	private String id;
	private String name;
	private String description;
	private String url;
	/**
	 * ServicesTest expects an empty list, not null, for a feed with no items.
	 */
	private List<NewsFeedItem> items;

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public List<NewsFeedItem> getItems() {
		return items;
	}

	public void setItems(List<NewsFeedItem> items) {
		this.items = items;
	}
}
