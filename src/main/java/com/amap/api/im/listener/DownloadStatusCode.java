/*
 * Failure reasons passed to onDownloadFailure by IMDataManager.downloadBuildingData.
 */
package com.amap.api.im.listener;

/**
 * Why a building data download failed.
 */
public enum DownloadStatusCode {
	NETWORK_ERROR, DATA_ERROR, TIMEOUT
}
