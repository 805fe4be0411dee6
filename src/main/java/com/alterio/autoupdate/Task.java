/*
 * Base for update tasks: subclasses implement doing and report to mHandler, sending 10000025 from
 * completedCallBack after setting completed, or the code given to errorCallBack. start clears
 * completed and retry clears errorText; stop does nothing here. The progress fields are plain
 * storage that callers set and read.
 */
package com.alterio.autoupdate;

import android.os.Handler;

/**
 * 任务基类：进度、完成和错误都以消息发给 mHandler（10000024 进度，10000025 完成，其余为错误码）
 */
public abstract class Task {
	public int taskId;
	public int taskType;
	public Handler mHandler;
	public String errorText;
	public volatile boolean completed;
	private int currentProcess;// 本任务进度 0-100
	private int currenttotalProcess;// 折算到总进度中的进度
	private int totalProcess = 100;// 本任务在总进度中所占的份额

	public Task(int taskId) {
		this.taskId = taskId;
	}

	public abstract void doing();

	public void start() {
		completed = false;
	}

	public void stop() {
	}

	public void retry() {
		errorText = null;
	}

	public void completedCallBack() {
		completed = true;
		mHandler.sendEmptyMessage(10000025);
	}

	public void errorCallBack(int code) {
		mHandler.sendEmptyMessage(code);
	}

	public int getCurrentProcess() {
		return currentProcess;
	}

	public void setCurrentProcess(int currentProcess) {
		this.currentProcess = currentProcess;
	}

	public int getCurrenttotalProcess() {
		return currenttotalProcess;
	}

	public void setCurrenttotalProcess(int currenttotalProcess) {
		this.currenttotalProcess = currenttotalProcess;
	}

	public int getTotalProcess() {
		return totalProcess;
	}
}
