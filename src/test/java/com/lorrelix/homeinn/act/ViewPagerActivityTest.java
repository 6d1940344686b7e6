/*
 * Fetches a hotel's details through the older ServiceAccessor API and takes its photo list. It
 * then opens the photo pager with that list and checks that there is one page per photo, that the
 * first page is a PhotoView, and that the close button finishes the screen.
 */
package com.lorrelix.homeinn.act;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.google.gson.Gson;
import com.lorrelix.homeinn.AppTestRunner;
import com.lorrelix.homeinn.AppTestRunnerKt;
import com.lorrelix.homeinn.R;
import com.lorrelix.homeinn.server.data.HotelInfo;
import com.lorrelix.homeinn.server.manager.ServiceAccessor;
import com.lorrelix.homeinn.view.photo.PhotoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import backend.SharedBackend;

/** A hotel's photos from the old API, handed to the photo pager as HotelPhotosActivity does. */
@RunWith(AppTestRunner.class)
public class ViewPagerActivityTest {
	@Before
	public void start() {
		// The shared backend is obtained before each test so it is in place before the request
		// below goes out.
		SharedBackend.get();
	}

	@Test
	public void showsOnePageForEachPhotoItWasHandedAndCloses() {
		Application app = RuntimeEnvironment.getApplication();
		// A one-element array, because the anonymous callback can only capture effectively final
		// locals but may still write into the array.
		HotelInfo[] info = new HotelInfo[1];
		new ServiceAccessor(app).getHotelInfo("021001", new AjaxCallback<String>() {
			@Override
			public void callback(String url, String json, AjaxStatus status) {
				info[0] = new Gson().fromJson(json, HotelInfo.class);
			}
		});
		// The answer arrives asynchronously; waitFor polls until the callback has stored the
		// parsed hotel.
		AppTestRunnerKt.waitFor("the hotel's photos", 10000, () -> info[0] != null);
		String[] photos = info[0].getPhotos();

		Intent intent = new Intent(app, ViewPagerActivity.class).putExtra("photos", photos).putExtra("brand", "rujia");
		ViewPagerActivity activity = Robolectric.buildActivity(ViewPagerActivity.class, intent).setup().get();
		ViewPager pager = activity.findViewById(R.id.pic_pager);
		assertEquals(photos.length, pager.getAdapter().getCount());
		assertTrue(pager.getChildAt(0) instanceof PhotoView);

		activity.findViewById(R.id.close_btn).performClick();
		assertTrue(activity.isFinishing());
	}
}
