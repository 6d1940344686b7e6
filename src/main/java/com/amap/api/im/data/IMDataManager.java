/*
 * Holds one building's parsed floors and features in a process-wide singleton and answers lookups
 * on them. downloadBuildingData reads the building's JSON file on the calling thread and parses it
 * with load into the floor and feature lists. It then posts the outcome to the listener on the
 * main thread. getFloorInfoList, searchByID and searchByName read those lists afterwards, so they
 * find nothing until a load has succeeded, and a later load replaces the previous building's data.
 */
package com.amap.api.im.data;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.im.listener.DownloadStatusCode;
import com.amap.api.im.listener.IMDataDownloadListener;
import com.amap.api.im.util.IMFloorInfo;
import com.amap.api.im.util.IMSearchResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Building data of the indoor map. A download leaves the building's data in the app's files directory
 * (indoor/&lt;buildingId&gt;.json: {"floors": [{"no", "name", "pois": [{"id", "name", "catagory"}]}]}); the data
 * is then read from there and searched by feature id or by name on a floor. When the data is not on the device,
 * the download fails with NETWORK_ERROR: no indoor data service is reachable from this build.
 */
public class IMDataManager {
	/**
	 * Lazily created by getInstance, which is synchronized so that concurrent first calls share
	 * one instance.
	 */
	private static IMDataManager instance;
	private static int requestTimeOut = 10000;
	private String buildingId;
	/**
	 * Both lists belong to the building in buildingId; load clears and refills them together, in
	 * file order.
	 */
	private final List<IMFloorInfo> floors = new ArrayList<IMFloorInfo>();
	private final List<IMSearchResult> pois = new ArrayList<IMSearchResult>();

	public static synchronized IMDataManager getInstance() {
		if (instance == null) {
			instance = new IMDataManager();
		}
		return instance;
	}

	public static void setRequestTimeOut(int ms) {
		requestTimeOut = ms;
	}

	/**
	 * Resolves to indoor/<id>.json under the app's private files directory; e.g. id "B001" gives
	 * .../files/indoor/B001.json. Nothing creates the directory here.
	 */
	public static File buildingFile(Context context, String buildingId) {
		return new File(new File(context.getFilesDir(), "indoor"), buildingId + ".json");
	}

	public void downloadBuildingData(Context context, final String buildingId, final IMDataDownloadListener listener) {
		// The file is read and parsed synchronously on the calling thread; only the listener
		// callbacks are deferred.
		File file = buildingFile(context, buildingId);
		DownloadStatusCode failure = null;
		// A missing file reports NETWORK_ERROR; an unreadable or malformed file reports
		// DATA_ERROR.
		if (!file.exists()) {
			failure = DownloadStatusCode.NETWORK_ERROR;
		} else {
			try {
				load(buildingId, readFile(file));
			} catch (IOException | JSONException e) {
				failure = DownloadStatusCode.DATA_ERROR;
			}
		}
		// failure stays null on success; it is copied into a final local so the posted Runnable
		// can capture it.
		final DownloadStatusCode result = failure;
		// Callbacks always arrive on the main thread after this method has returned, even when it
		// is called from the main thread.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// On success, progress is reported once, at 1, before onDownloadSuccess.
				if (result == null) {
					listener.onDownloadProgress(buildingId, 1f);
					listener.onDownloadSuccess(buildingId);
				} else {
					listener.onDownloadFailure(buildingId, result);
				}
			}
		});
	}

	private static String readFile(File file) throws IOException {
		FileInputStream in = new FileInputStream(file);
		try {
			// The buffer is sized from the file length, but read may return fewer bytes per call.
			// The loop fills the buffer until it is full or the stream ends early, and only the
			// bytes actually read are decoded.
			byte[] buffer = new byte[(int) file.length()];
			int read = 0;
			while (read < buffer.length) {
				int n = in.read(buffer, read, buffer.length - read);
				if (n < 0) break;
				read += n;
			}
			return new String(buffer, 0, read, "UTF-8");
		} finally {
			in.close();
		}
	}

	/**
	 * Each floor needs an int "no" and a string "name", and its "pois" may be missing. Each
	 * feature needs "id"; a missing "name" or "catagory" becomes an empty string, and the feature
	 * takes its floor's number.
	 */
	private void load(String id, String json) throws JSONException {
		JSONArray floorArray = new JSONObject(json).getJSONArray("floors");
		floors.clear();
		pois.clear();
		for (int i = 0; i < floorArray.length(); i++) {
			JSONObject floor = floorArray.getJSONObject(i);
			int no = floor.getInt("no");
			floors.add(new IMFloorInfo(no, floor.getString("name")));
			JSONArray floorPois = floor.optJSONArray("pois");
			for (int j = 0; floorPois != null && j < floorPois.length(); j++) {
				JSONObject poi = floorPois.getJSONObject(j);
				pois.add(new IMSearchResult(poi.getString("id"), poi.optString("name"), poi.optString("catagory"), no));
			}
		}
		// Set last, after all floors and features have been added.
		buildingId = id;
	}

	/** The floors of the building whose data is loaded, or an empty list for any other building. */
	public List<IMFloorInfo> getFloorInfoList(String id) {
		// Returns a copy, so callers cannot change the held list; a null id or another building's
		// id gives a new empty list.
		return id != null && id.equals(buildingId) ? new ArrayList<IMFloorInfo>(floors) : new ArrayList<IMFloorInfo>();
	}

	/**
	 * Linear search over the features of all floors; the first match in file order wins, and null
	 * comes back when none matches.
	 */
	public IMSearchResult searchByID(String poiId) {
		for (IMSearchResult poi : pois) {
			if (poi.id.equals(poiId)) {
				return poi;
			}
		}
		return null;
	}

	public List<IMSearchResult> searchByName(String name, int floorNo) {
		List<IMSearchResult> results = new ArrayList<IMSearchResult>();
		for (IMSearchResult poi : pois) {
			// Exact, case-sensitive name match on the given floor only; a feature whose name was
			// missing holds an empty string and matches only the empty name.
			if (poi.floorNo == floorNo && poi.name.equals(name)) {
				results.add(poi);
			}
		}
		return results;
	}
}
