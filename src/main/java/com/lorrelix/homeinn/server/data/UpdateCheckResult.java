/*
 * An update check's answer, holding one nested Version record.
 */
package com.lorrelix.homeinn.server.data;

public class UpdateCheckResult extends BaseResult {
	private Version version;

	/**
	 * Null until a version is set, since the field has no initializer and no setter.
	 */
	public Version getVersion() {
		return version;
	}

	public static class Version {
		private boolean must;
		private String url;
		private String version;

		public boolean isMust() {
			return must;
		}

		public String getUrl() {
			return url;
		}

		public String getVersion() {
			return version;
		}
	}
}
