/*
 * Callbacks for a download from remoteUrl to localPath: progress as bytes arrive, then the final
 * result.
 */
package com.taldelor;

public interface TaldelorProgressListener {
	/**
	 * buffer holds size new bytes from offset, and downloadByte counts the bytes received so far
	 * out of totalByte.
	 */
	void onProgressUpdate(String appKey, String login, String remoteUrl, String localPath, long totalByte,
			long downloadByte, byte[] buffer, int offset, int size);

	void onDownloadRes(String appKey, String login, String url, String localPath, int resultCode);
}
