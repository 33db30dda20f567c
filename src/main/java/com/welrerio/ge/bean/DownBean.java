package com.welrerio.ge.bean;

/**
 * The state of one download: what it fetches, where to, how far it got and how fast.
 */
public class DownBean {
	public String url;
	public String name;
	public String path;
	/** Bytes in all, or -1 while the size is unknown. */
	public long total = -1;
	public long downloaded;
	/** Bytes per second. */
	public long speed;
	public boolean finished;
	public boolean cancelled;
	/** Why the download failed, or null. */
	public String error;

	public DownBean(String url, String name) {
		this.url = url;
		this.name = name;
	}
}
