/*
 * Runs one update download as a Task of type 1. start records analytics events and launches doing
 * on a new thread. doing checks the network, picks a resumed or fresh DownLoadMgr from
 * AutoUpdate's shared state and starts it. The byte counters are written through synchronized
 * setters and read by update, which turns them into progress and notifies the handler. stop and
 * retry act on the same task from other threads.
 */
package com.alterio.autoupdate;

import android.util.Log;

import com.alterio.util.CommonUtils;
import com.tendcloud.tenddata.TalkingDataGA;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class DownloadTask extends Task {
	private volatile long downloadedBytes;// 已经下载的字节数
	private volatile long totalBytes;// 下载的总字节数
	private volatile DownLoadMgr dm;
	/**
	 * Volatile because stop sets it on the caller's thread while doing reads it on the download
	 * thread.
	 */
	private volatile boolean stopped;// 已要求停止
	private String url;

	public DownloadTask(int taskId, String url) {
		super(taskId);
		taskType = 1;
		this.url = url;
	}

	/* 执行下载 */
	@Override
	public void doing() {
		try {
            if (!CommonUtils.connectedToNetwork(AutoUpdate.activity)) {
                errorCallBack(10000023);
                return;
            }
			String fileNa = url.substring(url.lastIndexOf("/") + 1, url.lastIndexOf("."));
            if (AutoUpdate.IsContinueDownLoad(url)) {
                // 继续下载
                dm = new DownLoadMgr(mHandler, AutoUpdate.config, AutoUpdate.downloadxml, this);
            } else {
                // 从头开始下载
                dm = new DownLoadMgr(mHandler, AutoUpdate.config, Integer.toString(AutoUpdate.config.svrapkver), fileNa, url, DownloadTask.getSavePath(url), this);
            }
            // a stop that came before the manager was made keeps it from starting
            if (!stopped) {
                dm.toStart();
            }
		} catch (Exception e) {
            // Any failure, including a throw from the file-name substring calls, is reported as
            // error 10000017 with a localized message.
            errorText = AutoUpdate.activity.getString(ResourceUtil.getStringId(AutoUpdate.activity, "ddl_down_error"));
			errorCallBack(10000017);
		}
	}

    // 获取下载存在路径
    static public String getSavePath(String url) {
        String strPath = url;
        String fileNa = strPath.substring(strPath.lastIndexOf("/") + 1, strPath.lastIndexOf("."));
        String fileEx = strPath.substring(strPath.lastIndexOf(".") + 1, strPath.length());

        return AutoUpdate.getSDPath() + AutoUpdate.config.dirbase + "config" +
                File.separator + fileNa + "." + fileEx;
    }

	// 更新下载进度
	public synchronized void update() {
		// Nothing is sent until the total is known, which also avoids dividing by zero. With 250
		// of 1000 bytes the percent is 25, and with a total process of 80 the overall value is 25
		// / 100 * 80 = 20.
		if (getTotalBytes() > 0) {
			setCurrentProcess((int) (((double) getDownloadedBytes() / (double) getTotalBytes()) * 100));
			setCurrenttotalProcess((int) (getCurrentProcess() / 100.0f * getTotalProcess()));

			mHandler.sendEmptyMessage(10000024);
		}
	}

	@Override
	public void start() {
		super.start();
		// Cleared after the base start so that a task stopped earlier can run again.
		stopped = false;
        Log.d("Unity", "====Event KSXZ");
        AutoUpdate.eventCount("ksxz");
        Map<String, String> map = new HashMap<String, String>();
        map.put("ksxz", "开始下载");
        TalkingDataGA.onEvent("ksxz", map);
		Thread thread = new Thread(new Runnable() {
			public void run() {
				doing();
			}
		});
		thread.start();
	}

	@Override
	public void stop() {
		if (completed) {
			super.stop();
		} else {
			// Stopping an active download runs on its own thread. The base stop runs only after
			// the manager stops; if doing has not yet created the manager, the flag keeps it from
			// starting.
			stopped = true;
			Thread thread = new Thread(new Runnable() {
				public void run() {
					/* 停止下载 */
					if (dm != null) {
						dm.toStop();
                        DownloadTask.super.stop();
					}
				}
			});
			thread.start();
		}
	}

	@Override
	public void completedCallBack() {
		super.completedCallBack();
        AutoUpdate.eventCount("wcxz");
        Map<String, String> map = new HashMap<String, String>();
        map.put("wcxz", "完成下载");
        TalkingDataGA.onEvent("wcxz", map);
    }

    public void retry() {
        super.retry();
        // Counters and progress are zeroed before the size is recomputed and the download
        // restarts, so nothing from the failed attempt is shown.
        setTotalBytes(0);
        setDownloadedBytes(0);
        setCurrentProcess(0);
        setCurrenttotalProcess(0);
        computeTotalSize();
        start();
    }

    /**
     * 计算这个url的总大小
     */
    public void computeTotalSize() {
        DownLoadMgr.computeTotalSize(this.url, this.mHandler, this);
    }

    /**
     * 计算需要下载的url已经下载的大小，需要可以继续下载时才计算
     */
    public void computeDownloadedSize() {
        if (AutoUpdate.IsContinueDownLoad(this.url)) {
            DownLoadMgr.computeDownloadedSize(AutoUpdate.downloadxml, this);
        }
    }

    public synchronized void setDownloadedBytes(long downloadedBytes) {
		this.downloadedBytes = downloadedBytes;
	}
	
	public synchronized void setTotalBytes(long totalBytes) {
		this.totalBytes = totalBytes;
	}
	
	public synchronized long getTotalBytes() {
		return totalBytes;
	}
	
	public synchronized long getDownloadedBytes() {
		return downloadedBytes;
	}
}
