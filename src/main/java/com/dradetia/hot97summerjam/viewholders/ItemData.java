/*
 * Plain mutable item record; the Long start and end times may be null when a time is absent.
 */
package com.dradetia.hot97summerjam.viewholders;

public class ItemData {
	
	public String title;
	public String subtitle;
	public String url;
	public Long startTime;
	public Long endTime;
	public int index;
	public int count;
	public boolean enabled;
	
}
