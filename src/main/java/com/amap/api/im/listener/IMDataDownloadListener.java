/*
 * Receives the outcome of a building download; IMDataManager calls it on the main thread, with
 * progress 1 just before success.
 */
package com.amap.api.im.listener;

/**
 * Progress and result of IMDataManager.downloadBuildingData, each with the building id.
 */
public interface IMDataDownloadListener {
	void onDownloadProgress(String buildingId, float progress);

	void onDownloadSuccess(String buildingId);

	void onDownloadFailure(String buildingId, DownloadStatusCode statusCode);
}
