/*
 * Adds an array of Act entries to the BaseResult fields. Each Act has the fields of
 * ActDetailResult plus hotel_codes and title_image, but it does not extend BaseResult, so the two
 * are not interchangeable.
 */
package com.lorrelix.homeinn.server.data;

public class EventResult extends BaseResult {
	private Act[] activities;

	public Act[] getActivities() {
		return activities;
	}

	/**
	 * Static, so an Act holds no reference to an enclosing EventResult.
	 */
	public static class Act {
		private String[] city_codes;
		private String code;
		private String detail;
		private String detail_image;
		private String end_date;
		private String[] hotel_codes;
		private String start_date;
		private String title;
		private String title_image;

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

		/**
		 * Returns the stored array, so edits a caller makes change this Act.
		 */
		public String[] getHotel_codes() {
			return hotel_codes;
		}

		public String getStart_date() {
			return start_date;
		}

		public String getTitle() {
			return title;
		}

		public String getTitle_image() {
			return title_image;
		}
	}
}
