/*
 * One page of schedules read from the "_links" and "_embedded" keys, with paging counters
 * alongside. The getSchedules convenience method reaches into the embedded block.
 */
package com.dravetra.dto;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SchedulesResponse extends BaseResponse {
	
	@SerializedName("_links")
	Links links;
	@SerializedName("_embedded")
	Embedded embedded;
    /**
     * The counters stay 0 when their keys are missing from the response.
     */
    int count;
    int pageCount;
    int pageSize;
    int pages;
    int total;
    int totalItems;

	static public class Embedded {
		List<Schedule> schedules;
		public List<Schedule> getSchedules() {
			return schedules;
		}
	}

	@Override
	public boolean isSuccess() {
		// Success depends only on a self link being present, so a page with an empty or missing
		// schedule list still counts as successful.
		return links != null && links.getSelf() != null;
	}
	
	public Embedded getEmbedded() {
		return embedded;
	}
	public Links getLinks() {
		return links;
	}
	public int getCount() {
		return count;
	}
	public int getPageCount() {
		return pageCount;
	}
	public int getPageSize() {
		return pageSize;
	}
	public int getPages() {
		return pages;
	}
	public int getTotal() {
		return total;
	}
	public int getTotalItems() {
		return totalItems;
	}
	// convenience method
	public List<Schedule> getSchedules() {
		// Returns null, not an empty list, when "_embedded" is absent.
		return embedded != null ? embedded.getSchedules(): null;
	}
}
