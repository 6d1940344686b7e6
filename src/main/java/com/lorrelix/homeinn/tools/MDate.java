/*
 * Mutable stay holder: check-in is date plus delt days, and check-out is check-in plus days.
 */
package com.lorrelix.homeinn.tools;

import java.util.Calendar;

/** A stay as the older screens keep it: the day it was chosen on, the check-in offset from that day (delt) and the nights (days). */
public class MDate {
	private Calendar date = Calendar.getInstance();
	private int delt;
	private int days = 1;

	/**
	 * The live Calendar, not a copy, so changing it moves the stay.
	 */
	public Calendar getDate() {
		return date;
	}

	public void setDate(Calendar date) {
		this.date = date;
	}

	public int getDelt() {
		return delt;
	}

	public void setDelt(int delt) {
		this.delt = delt;
	}

	public int getDays() {
		return days;
	}

	public void setDays(int days) {
		this.days = days;
	}
}
