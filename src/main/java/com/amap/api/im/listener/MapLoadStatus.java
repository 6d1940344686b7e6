/*
 * Reasons passed to onMapLoadFailure; loadMap reports NO_DATA when no floors are loaded.
 */
package com.amap.api.im.listener;

/**
 * Why a map load failed.
 */
public enum MapLoadStatus {
	NO_DATA, DATA_ERROR
}
