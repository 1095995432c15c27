/*
 * Packs the device log dump and the app's own log into a zip and opens a chooser to send it as an
 * email attachment. sendDebugInfo writes the logcat output to system.log and has LoggerManager
 * flush its buffer and return today's file. It then zips both into dfc.zip and puts the zip's file
 * Uri into an ACTION_SEND intent. The chooser is started through runOnUiThread, so sendDebugInfo
 * itself may run on a background thread.
 */
package com.talreria.core.tools;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.talreria.core.R;
import com.talreria.core.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class SendDebugInfoHelper {
	private static final String TAG = "SendDebugInfoHelper";
	private static final int BUFFER_SIZE = 2048;

	public static void sendDebugInfo(final Activity activity) {
		File systemLog = Utils.getFile(activity, "system.log");
		// Removes the previous dump, so a failed logcat run leaves no stale file for the zip to
		// pick up.
		if(systemLog.exists()) systemLog.delete();
		exportSystemLogs(systemLog);
		// exportFile flushes the pending log buffer before returning the path.
		File appLog = LoggerManager.getInstance(activity).exportFile();
		File zip = Utils.getFile(activity, "dfc.zip");
		if(zip.exists()) zip.delete();
		SendDebugInfoHelper.zip(zip, systemLog, appLog);
		final Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType(Utils.EMAIL_CONTENT_TYPE_PLAIN);
		sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {activity.getString(R.string.send_error_info_email_address)});
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, Utils.sendErrorInfoSubject());
		Uri uri = Uri.fromFile(zip);
		sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
		sendIntent.putExtra(Intent.EXTRA_TEXT, "data");

		Utils.disableThreadPolicy();
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.startActivity(Intent.createChooser(sendIntent, "Send email to developer:"));
			}
		});
	}

	/**
	 * Entries are named by file name only. A missing input, such as an app log not written yet, is
	 * left out; any other exception stops zipping and leaves an incomplete archive, with its
	 * streams closed.
	 */
	private static void zip(File zip, File... files) {
		BufferedInputStream origin = null;
		ZipOutputStream out = null;
		try {
			FileOutputStream dest = new FileOutputStream(zip);
			out = new ZipOutputStream(new BufferedOutputStream(dest));
			// One copy buffer is reused for every input file.
			byte data[] = new byte[BUFFER_SIZE];

			for(File file : files) {
				if(!file.exists()) continue;
				FileInputStream fi = new FileInputStream(file);
				origin = new BufferedInputStream(fi, BUFFER_SIZE);

				ZipEntry entry = new ZipEntry(file.getName());
				out.putNextEntry(entry);
				int count;

				while((count = origin.read(data, 0, BUFFER_SIZE)) != -1) {
					out.write(data, 0, count);
				}
				// Each input is closed before the next is opened; if an error occurs mid-copy, the
				// finally block closes the last one.
				origin.close();
			}
			// Closing the zip stream writes the archive's central directory; the later safeClose
			// handles the case where this line was never reached.
			out.close();
		} catch (Exception e) {
			Log.e(TAG, "zip", e);
		} finally {
			Utils.safeClose(origin);
			Utils.safeClose(out);
		}
	}

	private static void exportSystemLogs(File systemLogFile) {
		BufferedReader bufferedReader = null;
		BufferedWriter bufferedWriter = null;

		try {
			// With -d, logcat dumps the current buffer and exits instead of streaming, so the read
			// loop reaches end of stream.
			Process mLogcatProc = Runtime.getRuntime().exec(new String[] {"logcat", "-d"});

			bufferedReader = new BufferedReader(new InputStreamReader(mLogcatProc.getInputStream()));
			bufferedWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(systemLogFile)));

			String line = "";
			// readLine strips line endings, so the platform separator is written back after each
			// line.
			String separator = System.getProperty("line.separator");

			while ((line = bufferedReader.readLine()) != null) {
				bufferedWriter.write(line);
				bufferedWriter.write(separator);
			}
		} catch (IOException e) {
			Log.e(TAG, "sendDebugInfo", e);
		} finally {
			if (bufferedReader != null) {
				try {
					bufferedReader.close();
				} catch (IOException e) {
					Log.e(TAG, "sendDebugInfo", e);
				}
			}

			if (bufferedWriter != null) {
				try {
					bufferedWriter.close();
				} catch (IOException e) {
					Log.e(TAG, "sendDebugInfo", e);
				}
			}
		}
	}
}
