/*
 * Download callbacks from TaldelorAPI.downloadRes: each chunk in order, then one final result
 * code.
 */
package com.taldelor.api;

public interface TaldelorProgressListener {
	void onProgressUpdate(String appKey, String msgId, String url, String localPath, long fileSize,
			long downloadedSize, byte[] data, int offset, int size);

	void onDownloadRes(String appKey, String msgId, String url, String localPath, int code);
}
