/*
 * Downloads one URL into the save file with one thread per piece. A fresh start learns the size by
 * HEAD, presizes the file, writes a Config with `threads` pieces and saves it; built from an
 * existing Config, it reloads the total and the bytes already done. Each piece thread asks for
 * bytes pos to end with a Range header and writes them at that offset. After every buffer it
 * records pos, saves the Config and adds to the task's count under the Config's lock. When the
 * last thread ends with all bytes in, the state file is deleted and the task completes. toPause
 * and toStop only set the stop flag.
 */
package com.alterio.autoupdate;

import android.os.Handler;
import android.util.Log;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 多线程断点下载：文件分成区段，每段一个线程用 Range 请求下载，进度随时记入 Config，停止后可从中继续
 */
public class Downloader {
	private Handler mHandler;
	private Config config;
	private DownloadTask task;
	private String taskid;
	private String name;
	private String url;
	private String save;
	private int threads;
	private int running;// 还在下载的线程数
	private volatile boolean stopped;

	public Downloader(Handler _mHandler, XMLConfig _mXmlConfig, Config _config, DownloadTask _task) {
		mHandler = _mHandler;
		config = _config;
		task = _task;
		url = config.getUrl();
		save = config.getSave();
	}

	public Downloader(Handler _mHandler, XMLConfig _mXmlConfig, String _taskid, String _name, String _url, String _save, int _threads, DownloadTask _task) {
		mHandler = _mHandler;
		taskid = _taskid;
		name = _name;
		url = _url;
		save = _save;
		threads = _threads;
		task = _task;
	}

	/**
	 * 用 HEAD 请求取得文件大小，只认 200 应答
	 */
	public static void computeTotalSize(String _url, Handler _mHandler, DownloadTask _t) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(_url).openConnection();
			conn.setRequestMethod("HEAD");
			// Only a 200 answer sets the total; otherwise it stays as it was, and toStart fails
			// when it is 0 or less.
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				_t.setTotalBytes(conn.getContentLength());
			}
			conn.disconnect();
		} catch (IOException e) {
			Log.e("Unity", "读取文件大小失败：" + _url + " " + e);
		}
	}

	/**
	 * 已下载的大小为各区段已下载的字节之和
	 */
	public static void computeDownloadedSize(Config _config, DownloadTask _t) {
		long size = 0;
		NodeList pieces = _config.getPieces();
		for (int i = 0; i < pieces.getLength(); i++) {
			// Each piece adds pos minus start, so a piece from 0 with pos 1000 counts 1000 bytes.
			size += value(pieces.item(i), "pos") - value(pieces.item(i), "start");
		}
		_t.setDownloadedBytes(size);
	}

	public long getTotalBytes() {
		return task.getTotalBytes();
	}

	public void toStart() {
		try {
			if (config == null) {
				computeTotalSize(url, mHandler, task);
				long length = task.getTotalBytes();
				if (length <= 0) {
					throw new IOException("文件大小未知：" + url);
				}
				new File(save).getParentFile().mkdirs();
				RandomAccessFile file = new RandomAccessFile(save, "rw");
				file.setLength(length);
				file.close();
				config = ConfigFactory.createConfig(taskid, name, url, save, length, threads);
				// Splits into equal parts, and the last piece takes the remainder: length 10 with
				// 3 threads gives 0-2, 3-5 and 6-9.
				long size = length / threads;
				for (int i = 0; i < threads; i++) {
					config.addPiece(i * size, i == threads - 1 ? length - 1 : (i + 1) * size - 1);
				}
				config.save();
			} else {
				task.setTotalBytes(config.getLength());
				computeDownloadedSize(config, task);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		task.update();
		NodeList pieces = config.getPieces();
		// The count is set before any thread starts, so an early finisher never sees it too low.
		running = pieces.getLength();
		for (int i = 0; i < pieces.getLength(); i++) {
			final Element piece = (Element) pieces.item(i);
			final long pos = value(piece, "pos");
			final long end = value(piece, "end");
			new Thread(new Runnable() {
				public void run() {
					download(piece, pos, end);
				}
			}, "Downloader").start();
		}
	}

	private void download(Element piece, long pos, long end) {
		try {
			// pos past end means the piece was already complete, so the thread goes straight to
			// the count.
			if (pos <= end) {
				HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
				conn.setRequestProperty("Range", "bytes=" + pos + "-" + end);
				InputStream in = conn.getInputStream();
				RandomAccessFile file = new RandomAccessFile(save, "rw");
				file.seek(pos);
				byte[] buffer = new byte[8192];
				int len;
				while (!stopped && (len = in.read(buffer)) != -1) {
					file.write(buffer, 0, len);
					pos += len;
					// All threads share one document and one state file, so the update, the save
					// and the byte count happen together under the Config's lock.
					synchronized (config) {
						piece.setAttribute("pos", String.valueOf(pos));
						config.save();
						task.setDownloadedBytes(task.getDownloadedBytes() + len);
					}
					task.update();
				}
				file.close();
				in.close();
				conn.disconnect();
			}
		} catch (Exception e) {
			Log.e("Unity", "下载出错：" + url + " " + e);
		}
		// The decrement happens under this object's lock, so only the thread that takes the count
		// to 0 goes on to the completion check.
		synchronized (this) {
			if (--running > 0) {
				return;
			}
		}
		// 最后一个线程结束时，全部字节都已下载才算完成
		if (task.getDownloadedBytes() == config.getLength()) {
			config.delete();
			task.completedCallBack();
		}
	}

	private static long value(Node piece, String name) {
		return Long.parseLong(((Element) piece).getAttribute(name));
	}

	public void toPause() {
		stopped = true;
	}

	public void toStop() {
		stopped = true;
	}

	public boolean toDelete() {
		toStop();
		if (config != null) {
			config.delete();
		}
		return new File(save).delete();
	}
}
