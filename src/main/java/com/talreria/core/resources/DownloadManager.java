/*
 * Downloads remote files one at a time on a background thread, saves them in app storage and
 * records each one in a SQLite table of path, local path, content type and eTag. Callers queue a
 * URL with downloadAndSave, which drops any earlier row for it and wakes the worker. The worker
 * polls the queue, streams the response to a file, reports start, progress and finish to
 * registered listeners, then inserts the row. Callers and the worker share the queue under the
 * downloadThread monitor, and the static context set by getInstance supplies the storage
 * directory.
 */
package com.talreria.core.resources;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.Log;

import com.talreria.core.App;
import com.talreria.core.Utils;
import com.talreria.core.model.DownloadedFile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class DownloadManager extends SQLiteOpenHelper {
	private static final String DB_NAME = "Files.db";
	private static final int DB_VERSION = 1;
	private static final String TABLE_NAME = "Files";

	private static final String PATH_COLUMN = "path";
	private static final String LOCAL_PATH_COLUMN = "localPath";
	private static final String CONTENT_TYPE_COLUMN = "contentType";
	private static final String ETAG_COLUMN = "etag";

	private static final String TAG = DownloadManager.class.getSimpleName();

	private static final String DB_CREATE_SQL = "create table "
			+ TABLE_NAME + "(" + PATH_COLUMN + " text, " + LOCAL_PATH_COLUMN + " text, " + CONTENT_TYPE_COLUMN + " text, " + ETAG_COLUMN + " text)";

	private static DownloadManager instance;
	
	/**
	 * Replaced on each getInstance call. The worker reads it to choose the download directory, and
	 * save uses it too.
	 */
	private static Context mContext;

	/**
	 * Set by the worker while a download runs and cleared when it finishes or fails. The getters
	 * let other code show progress for it.
	 */
	private String currentlyDownloadingFile;
	/**
	 * Taken from the response Content-Length, which is -1 when the server does not send one.
	 */
	private long currentlyDownloadingFileSize;
	private long alreadyDownloaded;

	public interface DownloadListener {

		void onDownloadStarted(String path);

		void onDownloadProgress(DownloadedFile currentDownloadedFile, long currentFileSize, long totalDownloaded);

		void onDownloadFinished(DownloadedFile currentDownloadedFile);

	}

	/**
	 * Filled by downloadAndSave when a content id is given, so getContentPath can resolve that id
	 * to the queued path.
	 */
	private HashMap<String, String> contentIdToPathMap = new HashMap<String, String>();
	/**
	 * Read by the worker when it writes the row, so a content type given to downloadAndSave ends
	 * up in the database.
	 */
	private HashMap<String, String> pathToContentTypeMap = new HashMap<String, String>();

	private ArrayList<DownloadListener> downloadListeners = new ArrayList<DownloadListener>();

	/**
	 * Runs for the life of the process. It takes one path at a time from downloadQueue and sleeps
	 * on its own monitor while the queue is empty.
	 */
	private Thread downloadThread = new Thread() {

		// Only this thread touches the buffer, so it is reused across downloads.
		private final byte[] buffer = new byte[Utils.IO_BUFFER_SIZE];

		@Override
		public void run() {
			while(true) {
				if(!downloadQueue.isEmpty()) {
					synchronized (downloadThread) {
						currentlyDownloadingFile = downloadQueue.poll();
					}
					HttpURLConnection urlConnection = null;
					InputStream serviceStream = null;
					OutputStream fileStream = null;
					File outFile = null;
					try	{
						// Iterates a copy, so listeners added or removed during this download do
						// not change which ones are told about it.
						ArrayList<DownloadListener> listeners = new ArrayList<DownloadListener>(downloadListeners);
						for(DownloadListener dl: listeners) {
							dl.onDownloadStarted(currentlyDownloadingFile);
						}
						DownloadedFile file = new DownloadedFile();
						file.setPath(currentlyDownloadingFile);
						URL requestURL = new URL(currentlyDownloadingFile);
						urlConnection = (HttpURLConnection) requestURL.openConnection();
						urlConnection.setRequestProperty("User-Agent", App.getUserAgent());
						urlConnection.setRequestProperty("x-bally-useragent", App.getUserAgent());
						urlConnection.setRequestProperty("Accept-Language", Locale.getDefault().getLanguage());
						// Reading a header makes the connection send the request. The eTag, if
						// there is one, is kept for the row written after the download.
						String etagValue = urlConnection.getHeaderField("eTag");

						currentlyDownloadingFileSize = urlConnection.getContentLength();
						alreadyDownloaded = 0;
						serviceStream = urlConnection.getInputStream();

						// Files land in the app's internal files directory under the
						// DownloadedFile's file name. The download cache directory is used only
						// when that directory does not exist.
						File downloadDir = mContext.getFilesDir();
			                        Log.i("TAG", "Inside Download Manager = "+downloadDir.getAbsolutePath());
						if(!downloadDir.exists()) {
							downloadDir = Environment.getDownloadCacheDirectory();
						}

						outFile = new File(downloadDir, file.getFileName());
						file.setLocalPath(outFile.getAbsolutePath());
						// A .nomedia file tells the Android media scanner to skip this directory.
						// createNewFile returns false when the file already exists, and that
						// result is ignored.
						File noMedia = new File(downloadDir, ".nomedia");
						if(!noMedia.createNewFile()) {}
						
						fileStream =
						new FileOutputStream(outFile);

						int next;

						// Each read adds its byte count to alreadyDownloaded before the listeners
						// are told. For example, reads of 4096, 4096 and 1808 bytes report 4096,
						// 8192 and 10000 against the same total size.
						while((next = serviceStream.read(buffer)) != -1) {
							fileStream.write(buffer, 0, next);
							alreadyDownloaded+=next;
							for(DownloadListener dl: listeners) {
								dl.onDownloadProgress(file, currentlyDownloadingFileSize, alreadyDownloaded);
							}
						}

						// Closed before the row is inserted, so the file is complete on disk when
						// the database and the listeners announce it.
						fileStream.close();

						ContentValues newRow = new ContentValues();
						newRow.put(PATH_COLUMN, file.getPath());
						newRow.put(LOCAL_PATH_COLUMN, outFile.getAbsolutePath());
						newRow.put(CONTENT_TYPE_COLUMN, pathToContentTypeMap.get(file.getPath()));
						if(etagValue != null) {
							newRow.put(ETAG_COLUMN, etagValue);
						}

						getWritableDatabase().insert(TABLE_NAME, null, newRow);

						// Cleared before the finish callbacks, so getCurrentlyDownloadingFile
						// returns null while the listeners run.
						currentlyDownloadingFile = null;

						for(DownloadListener dl: listeners) {
							dl.onDownloadFinished(file);
						}
					} catch (Exception e) {
						Log.e("DownloadManager","downloadThread",e);
						// A download that failed before its row was written leaves neither a
						// partial file nor a current download behind.
						Utils.safeClose(fileStream);
						if(currentlyDownloadingFile != null && outFile != null) outFile.delete();
						currentlyDownloadingFile = null;
					} finally {
						// Runs on success and on failure alike, so the response stream and the
						// connection are released for each queued path.
						Utils.safeClose(serviceStream);
						if(urlConnection != null) urlConnection.disconnect();
					}
				}
				if(downloadQueue.isEmpty()) {
					try {
						synchronized (downloadThread) {
							// Inside this thread, this is downloadThread itself, so the wait uses
							// the same monitor that downloadAndSave notifies; checked again under
							// it, so a path queued just before the wait is not left waiting.
							if(downloadQueue.isEmpty()) this.wait();
						}
					} catch (InterruptedException e) {
						Log.d(TAG,e.getMessage());
					}				}
			}
		}
	};

	private LinkedList<String> downloadQueue = new LinkedList<String>();

	public void addDownloadListener(DownloadListener downloadListener) {
		downloadListeners.add(downloadListener);
	}

	public void removeDownloadListener(DownloadListener downloadListener) {
		downloadListeners.remove(downloadListener);
	}

	public HashMap<String, String> getContentIdToPathMap() {
		return contentIdToPathMap;
	}

	public String getContentPath(String cid) {
		return contentIdToPathMap.get(cid);
	}

	public String getCurrentlyDownloadingFile() {
		return currentlyDownloadingFile;
	}

	public long getCurrentlyDownloadingFileSize() {
		return currentlyDownloadingFileSize;
	}

	public long getAlreadyDownloaded() {
		return alreadyDownloaded;
	}

	/**
	 * The first call builds the helper and starts the worker thread. Later calls return the same
	 * instance but still replace the stored context.
	 */
	public static DownloadManager getInstance(Context c) {
		mContext = c;
		if (instance == null) {
			instance = new DownloadManager(c);
		}
		return instance;
	}

	/**
	 * Returns a copy taken under the queue's monitor, so the caller can iterate it while the
	 * worker keeps polling.
	 */
	public List<String> getQueuedFiles() {
		synchronized (downloadThread) {
			return new ArrayList<String>(downloadQueue);
		}
	}

	private DownloadManager(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		downloadThread.start();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(DB_CREATE_SQL);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}


	public List<DownloadedFile> getDownloadedFiles() {
		List<DownloadedFile> result = new ArrayList<DownloadedFile>();

		Cursor cursor = null;
		try {
			cursor = this.getReadableDatabase().query(TABLE_NAME, new String[]{PATH_COLUMN,LOCAL_PATH_COLUMN,CONTENT_TYPE_COLUMN,ETAG_COLUMN}, null, null, null, null, null);

			for(cursor.moveToFirst();!cursor.isAfterLast();cursor.moveToNext()) {
				DownloadedFile next = new DownloadedFile();
				next.setPath(cursor.getString(0));
				next.setLocalPath(cursor.getString(1));
				next.setContentType(cursor.getString(2));
				next.seteTag(cursor.getString(3));
				result.add(next);
			}

		} catch(SQLiteException ex) {
			Log.e("DownloadedFIlesManager","getDownloadedFiles",ex);
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}

		return result;
	}

	/**
	 * Returns the first row stored for the path, or null when there is none or the query throws.
	 * String.valueOf turns a null path into the text "null".
	 */
	public DownloadedFile getDownloadedFile(String path) {
		Cursor cursor = null;
		try {
			DownloadedFile file = null;
			cursor =
					this.getReadableDatabase().query(TABLE_NAME, new String[]{PATH_COLUMN, LOCAL_PATH_COLUMN, CONTENT_TYPE_COLUMN, ETAG_COLUMN}, PATH_COLUMN + "=?", new String[]{String.valueOf(path)}, null, null, null);

			cursor.moveToFirst();

			if(cursor.isAfterLast()) {
				return null;
			} else {
				file = new DownloadedFile();
				file.setPath(cursor.getString(0));
				file.setLocalPath(cursor.getString(1));
				file.setContentType(cursor.getString(2));
				file.seteTag(cursor.getString(3));

				return file;
			}

		} catch(SQLiteException ex) {
			Log.e("DownloadedFIlesManager","getDownloadedFiles",ex);
			return null;
		} catch(Exception ex) {
			Log.e("DownloadedFIlesManager","getDownloadedFiles",ex);
			return null;
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Asks the server for the file's current eTag. Returns true when the server sends none or one
	 * that differs from the stored value, and false when they match or the request fails with an
	 * IOException.
	 */
	public boolean isUpdatedVersionExists(DownloadedFile df) {
		HttpURLConnection urlConnection = null;
		try {
			URL requestURL = new URL(df.getPath());
			
			urlConnection = (HttpURLConnection) requestURL.openConnection();
			
			urlConnection.setRequestProperty("User-Agent", App.getUserAgent());
			urlConnection.setRequestProperty("x-bally-useragent", App.getUserAgent());
			urlConnection.setRequestProperty("Accept-Language", Locale.getDefault().getLanguage());
			String etagValue = urlConnection.getHeaderField("eTag");

			if(etagValue == null) {
				return true;
			} else {
				return !etagValue.equals(df.geteTag());
			}

		} catch (IOException e) {
			Log.e("DownloadManager","isUpdatedVersionExists",e);
		} finally {
			if(urlConnection != null) {
				urlConnection.disconnect();
			}
		}

		return false;
	}

	public void downloadAndSave(String path) {
		downloadAndSave(path, null, null);
	}

	/**
	 * Works under the monitor the worker waits on. It records the optional content id and content
	 * type, deletes any stored row for the path so a fresh one is written after the download,
	 * queues the path and wakes the worker. For example, queuing P with content id C and type T
	 * maps C to P and P to T, and the worker later inserts a row for P with type T.
	 */
	public void downloadAndSave(String path, String cid, String contentType) {
		synchronized (downloadThread) {
			DownloadedFile file = new DownloadedFile();
			file.setPath(path);
			if(cid != null) {
				contentIdToPathMap.put(cid, path);
			}
			if(contentType != null) {
				pathToContentTypeMap.put(path, contentType);
			}
			removeFile(file);
			downloadQueue.add(path);
			downloadThread.notifyAll();
		}
	}

	// copies a local file into app storage and records it in the database
	public void save(String path, String contentType, String etag, File targetFile) {

                DownloadedFile df = new DownloadedFile();
	        df.setPath(path);

                InputStream inputStream = null;
		OutputStream outputStream = null;

                File downloadDir = mContext.getFilesDir();
		// The copy goes under the same name the worker would use for this path, so it takes the
		// place of a downloaded copy.
		File outFile = new File(downloadDir, df.getFileName());

		try {
			outputStream = new BufferedOutputStream(new FileOutputStream(outFile));
		} catch (FileNotFoundException e) {
			Log.e(TAG,"FILE NOT FOUND",e);
		}


	        try {
            		inputStream = new BufferedInputStream(new FileInputStream(targetFile));
     	        }
	        catch (FileNotFoundException | NullPointerException e) {
	    	  	Log.e(TAG,String.format("File Not Found Online! - %s / %s", path, targetFile == null ? null : targetFile.getName()));
        	}
		// Both streams are closed on each branch below, whether or not the source could be opened.
		boolean copied = false;
		if(inputStream!=null) {
			try {
				Utils.copy(inputStream, outputStream);
				copied = true;
			} catch (IOException e) {
				Log.e(TAG,"Input Output Exception: ",e);
			} finally {
				Utils.safeClose(inputStream);
				Utils.safeClose(outputStream);
			}
		} else {
			Utils.safeClose(inputStream);
			Utils.safeClose(outputStream);
		}
		
		 // The row is inserted only when the copy took place, in place of any earlier one.
		 removeFile(df);
		 if(!copied) return;
		 ContentValues newRow = new ContentValues();
		newRow.put(PATH_COLUMN, df.getPath() );
		newRow.put(LOCAL_PATH_COLUMN, outFile.getAbsolutePath());
		newRow.put(CONTENT_TYPE_COLUMN, contentType);
		newRow.put(ETAG_COLUMN, etag);

	        getWritableDatabase().insert(TABLE_NAME, null, newRow);

	}


	/**
	 * Deletes every row with this path. The file on disk is left where it is.
	 */
	public void removeFile(DownloadedFile file) {
		getWritableDatabase().delete(TABLE_NAME, PATH_COLUMN + "=?", new String[]{String.valueOf(file.getPath())});
        }

}
