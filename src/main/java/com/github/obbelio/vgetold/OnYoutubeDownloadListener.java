/*
 * Called in this order: onGetAvailableFormats, onDownloadInit, onDownloadStart, then
 * onDownloadProgress per block. onDownloadException receives any download error.
 */
package com.github.obbelio.vgetold;

import java.util.List;

/**
 * Callbacks of JavaYoutubeDownloader.play. A false return stops the download.
 */
public interface OnYoutubeDownloadListener {
	boolean onGetAvailableFormats(String videoId, String filename, String thumbnail_url, List<VideoFormat> formats);
	boolean onDownloadInit(String download, String outputPath);
	boolean onDownloadStart(long length, String type);
	boolean onDownloadProgress(float progress);
	void onDownloadException(Throwable e);
}
