/*
 * Collects timestamped log lines in an in-memory buffer and appends them to one log file per day
 * in the app's private files directory. A single instance owns the buffer. log() fills it from any
 * thread, while a repeating timer, a size threshold, exportFile and finishLoggerManager all drain
 * it through the synchronized flushLogsToDisk. After each flush, daily files other than today's
 * are deleted. finishLoggerManager drops the singleton, so the next getInstance call builds a new
 * manager with a new timer.
 */
package com.talreria.core.tools;

import android.content.Context;
import android.util.Log;

import com.talreria.core.Utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Simple logger without log level filtering.
 */
public class LoggerManager {
	/**
	 * Buffer length in chars above which log() starts a background flush: 50*1024 = 51200.
	 */
	private static final int LOG_MAX_SIZE_TO_FLUSH = 50*1024;//50K
	/**
	 * Timer delay and period in milliseconds: 30*60*1000 = 1,800,000, so the first timed flush
	 * comes 30 minutes after construction.
	 */
	private static final int FLUSH_PERIOD = 30*60*1000;//30min
	private static final boolean DUPLICATE_IN_LOGS = true;
	private static final String TAG = "LoggerManager";
	
	/**
	 * Formats today's date into the file name, which gives each calendar day its own file;
	 * clearOldFiles and exportFile rebuild the same name.
	 */
	private static final SimpleDateFormat fileDateFormat = new SimpleDateFormat("ddMMyyy");
	private static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
	private static LoggerManager sInstance;
	private Context mContext;
	/**
	 * log() appends without taking the manager's lock, and StringBuffer's own per-call
	 * synchronization keeps each append whole; finishLoggerManager sets it to null, which log()
	 * and flushLogsToDisk check.
	 */
	private StringBuffer mLogBuffer = new StringBuffer();
	private Timer mFlushTimer;

	private LoggerManager(Context context){
		mContext = context;
		TimerTask flushTask = new TimerTask () {
			@Override
			public void run() {
				flushLogsToDisk();
			};
		};

		mFlushTimer = new Timer();
		// The task runs on the Timer's own background thread, which stays alive until
		// finishLoggerManager cancels it.
		mFlushTimer.schedule(flushTask, FLUSH_PERIOD, FLUSH_PERIOD);
	}

	//clear old log files
	private void clearOldFiles() {
		File filesDir = mContext.getFilesDir();
		for(File file : filesDir.listFiles()) {
			// Only files named dfc*.log are considered; today's name is recomputed for each file
			// and compared exactly.
			if(file.getName().startsWith("dfc") && file.getName().endsWith(".log")) {
				if(!file.getName().equals(getCurrentFileName())) file.delete();//delete old files
			}
		}
	}

	private String getCurrentFileName() {
		Date date = new Date();
		String currentDateString = fileDateFormat.format(date);
		return "dfc" + "_" + currentDateString + ".log";
	}

	public static LoggerManager getInstance(Context context) {
		// Keeps the application context rather than the one passed in, so a long-lived singleton
		// does not hold the caller, such as an Activity.
		if(sInstance == null) sInstance = new LoggerManager(context.getApplicationContext());
		return sInstance;
	}

	synchronized public void finishLoggerManager() {
		// Flushes while the buffer and context are still set; once they are nulled,
		// flushLogsToDisk does nothing.
		flushLogsToDisk();
		sInstance = null;
		mLogBuffer = null;
		mContext = null;
		mFlushTimer.cancel();
		mFlushTimer = null;
	}

	public void log(String... logs) {
		if(mLogBuffer != null) {
			String time = timeFormat.format(new Date());
			mLogBuffer.append(time).append(" ");
			for(String log : logs) {
				mLogBuffer.append(log).append(" ");
			}
			mLogBuffer.append("\n");

			// Every log() call made while the buffer is over 51200 chars starts another thread,
			// but the synchronized flush runs them one at a time, and later ones find a shorter or
			// empty buffer.
			if(mLogBuffer.length() > LOG_MAX_SIZE_TO_FLUSH) {
				new Thread() {
					@Override
					public void run() {
						flushLogsToDisk();
					}
				}.start();
			}
		}
	}

	/**
	 * Synchronized because the timer, log() threads, exportFile and finishLoggerManager can all
	 * call it. Only the text written is cut from the buffer, once it is flushed to the file, so
	 * failed text and lines logged meanwhile stay for the next attempt. After finishLoggerManager
	 * it does nothing.
	 */
	synchronized private void flushLogsToDisk() {
		if(mLogBuffer != null && mLogBuffer.length() > 0) {
			FileOutputStream outputStream = null;
			try {
				// MODE_APPEND keeps text from earlier flushes on the same day in the same file.
				outputStream = mContext.openFileOutput(getCurrentFileName(), Context.MODE_APPEND);
				BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream));
				String text = mLogBuffer.toString();
				writer.write(text);
				writer.flush();
				mLogBuffer.delete(0, text.length());
			} catch(FileNotFoundException e) {
				Log.e(TAG, "unable to create/open file for logging", e);
			} catch(IOException e) {
				Log.e(TAG, "unable to write buffer content to log file", e);
			} finally {
				Utils.safeClose(outputStream);
			}
		}
		// Old-file cleanup runs after every call, even when there was nothing to write, as long as
		// the manager is not finished.
		if(mContext != null) clearOldFiles();
	}

	public File exportFile() {
		flushLogsToDisk();
		// Returns the path to today's file, which does not exist yet if nothing has been flushed
		// today.
		return new File(mContext.getFilesDir(), getCurrentFileName());
	}

}
