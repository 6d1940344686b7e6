/*
 * Adds an activity's code, title, dates, detail text, image and city codes to the result and
 * result_code inherited from BaseResult. The fields have getters only, so nothing in this class
 * assigns them.
 */
package com.lorrelix.homeinn.server.data;

public class ActDetailResult extends BaseResult {
	private String[] city_codes;
	private String code;
	private String detail;
	private String detail_image;
	private String end_date;
	private String start_date;
	private String title;

	/**
	 * Returns the stored array itself, so changes a caller makes show up in this object.
	 */
	public String[] getCity_codes() {
		return city_codes;
	}

	public String getCode() {
		return code;
	}

	public String getDetail() {
		return detail;
	}

	public String getDetail_image() {
		return detail_image;
	}

	public String getEnd_date() {
		return end_date;
	}

	public String getStart_date() {
		return start_date;
	}

	public String getTitle() {
		return title;
	}
}
