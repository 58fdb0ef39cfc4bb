/*
 * Holds one content entry read from a string-keyed map: a link, a message, a start and end time, a
 * time-of-day value, a priority and a displayed flag. The constructor fills these through
 * SafeCast, and the rest are plain accessors.
 */
package com.talreria.core.model;

import com.talreria.core.tools.SafeCast;

import java.util.Map;

public class BeaconContents {
	
	public static final String TAG = BeaconContents.class.getName();
	
	private String link;
	private String message;
	private long startDate;
	private long endDate;
	private int timeOfDay;
	private float priority;
	
	
	/**
	 * Starts false and the constructor sets it false again; only setNotificationDisplayed changes
	 * it.
	 */
	private boolean isNotificationDisplayed;
	
	private static final String LINK = "Link";
	private static final String MESSAGE = "Message";
	private static final String START_DATE = "StartDate";
	private static final String END_DATE = "EndDate";
	private static final String TIME_OF_DAY = "TimeOfDay";
	private static final String PRIORITY = "Priority";
	
	public BeaconContents(Map<String, Object> data)
    {
		link = SafeCast.toString(data.get(LINK));
		message = SafeCast.toString(data.get(MESSAGE));
		// Dates are stored as epoch milliseconds via getTime(), so getStartDate and getEndDate
		// return longs, not Date objects.
		startDate = SafeCast.toDate(data.get(START_DATE)).getTime();
		endDate = SafeCast.toDate(data.get(END_DATE)).getTime();
		
		timeOfDay = SafeCast.toInt(data.get(TIME_OF_DAY));
		priority = SafeCast.toFloat(data.get(PRIORITY));
		
		isNotificationDisplayed = false;
	};
    
    public String getLink() {
		return link;
	}
	public void setLink(String link) {
		this.link = link;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
		
	public long getStartDate() {
		return startDate;
	}

	public void setStartDate(long startDate) {
		this.startDate = startDate;
	}

	public long getEndDate() {
		return endDate;
	}

	public void setEndDate(long endDate) {
		this.endDate = endDate;
	}


	/**
	 * The int field widens to long on return, while setTimeOfDay takes an int.
	 */
	public long getTimeOfDay() {
		return timeOfDay;
	}

	public void setTimeOfDay(int timeOfDay) {
		this.timeOfDay = timeOfDay;
	}

	public float getPriority() {
		return priority;
	}

	public void setPriority(float priority) {
		this.priority = priority;
	}
	
	public boolean isNotificationDisplayed() {
		return isNotificationDisplayed;
	}

	public void setNotificationDisplayed(boolean isNotificationDisplayed) {
		this.isNotificationDisplayed = isNotificationDisplayed;
	}
}
