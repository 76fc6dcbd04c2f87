package com.quatavia.abdulrahmanmosad.abdulrahmanmossad;

/**
 * Where the playlist service stands, as it stores it for other components.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	CANCELLED_EXPANDING,
	ERROR_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
