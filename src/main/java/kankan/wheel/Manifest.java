/*
 * Exposes two custom Android permission names as string constants under the nested permission
 * class.
 */
package kankan.wheel;

public final class Manifest {
	public static final class permission {
		public static final String BAIDU_LOCATION_SERVICE = "android.permission.BAIDU_LOCATION_SERVICE";
		public static final String JPUSH_MESSAGE = "com.lorrelix.homeinn.permission.JPUSH_MESSAGE";
	}
}
