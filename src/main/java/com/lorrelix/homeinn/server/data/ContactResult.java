/*
 * Adds an array of Contact entries, each a name and phone, to the BaseResult fields; the getter
 * returns the array itself.
 */
package com.lorrelix.homeinn.server.data;

public class ContactResult extends BaseResult {
	private Contact[] contacts;

	public Contact[] getContacts() {
		return contacts;
	}

	public static class Contact {
		private String name;
		private String phone;

		public String getName() {
			return name;
		}

		public String getPhone() {
			return phone;
		}
	}
}
