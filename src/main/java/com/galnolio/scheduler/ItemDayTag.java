/*
 * Pairs a row position with a weekday value, so that one day toggle's tag can carry both.
 */
package com.galnolio.scheduler;

public class ItemDayTag {
	public int position;
	public Integer day;

	public ItemDayTag(int position, Integer day) {
		this.position = position;
		this.day = day;
	}
}
