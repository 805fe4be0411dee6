/*
 * Wraps one Downloader and forwards start, pause, stop and delete to it. One constructor resumes
 * from a saved Config and the other begins a fresh download. The static helpers forward to
 * Downloader without needing an instance.
 */
package com.alterio.autoupdate;

import android.os.Handler;

public class DownLoadMgr {

	private Downloader downloader = null;
	private Config config;
	private String taskid;
	private String name;
	private String url;
	private String save;

    /**
     * 传入Config，可以根据Config断点续传
     */
	public DownLoadMgr(Handler _mHandler, XMLConfig _mXmlConfig, Config _config, DownloadTask task) {
		config = _config;
        downloader = new Downloader(_mHandler, _mXmlConfig, config, task);
	}

    /**
     * 新建下载，从头开始
     */
	public DownLoadMgr(Handler _mHandler,  XMLConfig _mXmlConfig, String _taskid, String _name, String _url, String _save, DownloadTask task) {
		taskid = _taskid;
		name = _name;
		url = _url;
		save = _save;
        // The fixed 3 is passed through to Downloader for every new download.
        downloader = new Downloader(_mHandler, _mXmlConfig, taskid, name, url, save, 3, task);
	}

	public static void computeTotalSize(String _url, Handler _mHandler, DownloadTask _t) {
		Downloader.computeTotalSize(_url, _mHandler, _t);
	}

    public static void computeDownloadedSize(Config _config, DownloadTask _t) {
        Downloader.computeDownloadedSize(_config, _t);
    }

    public long getTotalBytes() {
        return downloader.getTotalBytes();
    }

	public void toStart() {
		if (downloader != null) {
			downloader.toStart();
		}
	}

	public void toPause() {
		if (downloader != null) {
			downloader.toPause();
		}
	}

    /**
     * 停止下载并释放下载器
     */
	public void toStop() {
        if (downloader != null) {
            downloader.toStop();
            // Once the downloader is cleared, toStart, toPause and toStop do nothing and toDelete
            // returns false, so a stopped manager cannot be restarted.
            downloader = null;
        }
    }

	public boolean toDelete() {
		if (downloader != null) {
			return downloader.toDelete();
		}
		return false;
	}

}
