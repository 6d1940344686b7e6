package com.lorrelix.homeinn.act;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.google.gson.Gson;
import com.lorrelix.homeinn.R;
import com.lorrelix.homeinn.server.data.HotelInfo;
import com.lorrelix.homeinn.server.manager.ServiceAccessor;
import com.lorrelix.homeinn.view.photo.PhotoView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;

/** A hotel's photos from the old API, handed to the photo pager as HotelPhotosActivity does. */
@RunWith(RobolectricTestRunner.class)
public class ViewPagerActivityTest {
	private final BackendServer server = new BackendServer(18080);

	@Before
	public void start() throws Exception {
		server.start();
	}

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void showsOnePageForEachPhotoItWasHandedAndCloses() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		HotelInfo[] info = new HotelInfo[1];
		new ServiceAccessor(app).getHotelInfo("021001", new AjaxCallback<String>() {
			@Override
			public void callback(String url, String json, AjaxStatus status) {
				info[0] = new Gson().fromJson(json, HotelInfo.class);
			}
		});
		long end = System.currentTimeMillis() + 10000;
		while (info[0] == null && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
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
