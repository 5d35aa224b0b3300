/*
 * Runs one HTTP request on its own worker thread and keeps the outcome for a caller that polls it.
 * The constructor fixes the URL, method ordinal, raw header block, optional body, timeout and
 * optional output file, then `start` records the start time and launches `run`. `run` sends the
 * request and stores the status code, response headers and body (in memory or in the file), ending
 * by setting `mState`. Callers poll `getState` and read the stored results only once it reports
 * success. `stop` and `clear` touch the same fields from the caller's side.
 */
package com.elritia.phoenix;

import android.text.TextUtils;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DCHttpConnection implements Runnable {
	
	/**
	 * Size of each read in file mode, and the step by which the in-memory buffer grows.
	 */
	private static final int READ_CHUNK_LENGTH = 4096;
	private final long mID;
	/**
	 * Volatile because the worker thread writes it in `run` while the caller reads it through
	 * `getState` and the `getReceived*` methods.
	 */
	private volatile CONNECTION_STATE mState = CONNECTION_STATE.CONNECTION_IN_PROGRESS;

	private final String mURL;
	private final HTTP_METHODS mMethod;
	private final byte[] mHeaders;
	private final byte[] mData;
	/**
	 * Milliseconds, used for the connect timeout, the read timeout and the wall-clock limit in
	 * `isTimeout`.
	 */
	private int mTimeout;
	private int mHTTPStatusCode;
	private String mWriteToFileFilename;
	private byte[] mReceivedData;
	/**
	 * Count of valid bytes in `mReceivedData`, whose array is usually longer; a 5000-byte body
	 * leaves an 8192-byte array with this set to 5000.
	 */
	private int mReceivedDataLength;
	/**
	 * Flat array of alternating header name and joined value.
	 */
	private String[] mReceivedHeaders;
	private long mConnectionStart;
	/**
	 * Volatile because `stop` sets it from another thread while `run` reads it.
	 */
	private volatile boolean mCancel;
	private boolean mCallNative;

	private Thread mThread;
	
	public enum HTTP_METHODS {

		METHOD_NONE ("NONE"),
		METHOD_POST ("POST"),
		METHOD_GET ("GET"),
		METHOD_PUT ("PUT");
		
		private final String mMethod;
		
		private HTTP_METHODS(String method) {
			mMethod = method;
		}

		public String getValue() { return mMethod; }
		
	}
	
	public enum CONNECTION_STATE {
	  
		CONNECTION_ERROR(-1),
		CONNECTION_IN_PROGRESS(0),
		CONNECTION_FINISHED_FAILED(1),
		CONNECTION_FINISHED_SUCCESS(2);
		
		private final int mID;
		
		private CONNECTION_STATE(int id) {
			mID = id;
		}
		
		public int getValue() { return mID; }
	}
	
	public DCHttpConnection (long id, String url, int method, byte[] headers, byte[] data, int timeout, String writeToFileFilename, boolean callNative) {
		mID = id;
		mURL = url;
		// `method` is an ordinal into `HTTP_METHODS`, so 1 is POST and 3 is PUT; a value outside
		// 0..3 throws `ArrayIndexOutOfBoundsException`.
		mMethod = HTTP_METHODS.values()[method];
		mHeaders = headers;
		mData = data;
		mTimeout = timeout;
		mHTTPStatusCode = 0;
		mWriteToFileFilename = writeToFileFilename;
		mReceivedData = null;
		mReceivedDataLength = 0;
		mCancel = false;
		mCallNative = callNative;

		// The thread is only created here; `start` must be called once, and before `clear` nulls
		// the reference.
		mThread = new Thread(this);
	}

	public long getID() {
		return mID;
	}

	/**
	 * Once `mTimeout` ms have passed since `start`, this reports `CONNECTION_ERROR` whatever `run`
	 * has set; before `start`, `mConnectionStart` is 0, so the elapsed time is huge.
	 */
	public CONNECTION_STATE getState() {
		if (isTimeout()) return CONNECTION_STATE.CONNECTION_ERROR;
		return mState;
	}
	
	public boolean isTimeout() {
		return (System.currentTimeMillis() - mConnectionStart) >= mTimeout;
	}
	
	/**
	 * When the body went to a file this stays null even on success; use `getReceivedDataLength`
	 * because the array has unused tail bytes.
	 */
	public byte[] getReceivedData() {
		switch (mState) {
			case CONNECTION_FINISHED_SUCCESS:
				return mReceivedData;
	        default:
	            break;
		}

		return null;
	}
	
	public int getReceivedDataLength() {
		switch (mState) {
			case CONNECTION_FINISHED_SUCCESS:
				return mReceivedDataLength;
	        default:
	            break;
		}

		return 0;
	}
	
	public String[] getReceivedHeaders() {
		switch (mState) {
			case CONNECTION_FINISHED_SUCCESS:
				return mReceivedHeaders;
	        default:
	            break;
		}

		return null;
	}
	
	/**
	 * Not gated by state: it is 0 until the response code is read, and stays 0 if reading it
	 * threw.
	 */
	public int getHTTPStatusCode() {
		return mHTTPStatusCode;
	}
	
	public boolean shouldCallNative() {
		return mCallNative;
	}

	/**
	 * Only the body buffer and thread reference are dropped; the headers, status code and state
	 * are kept.
	 */
	public void clear() {
		mReceivedData = null;
		mReceivedDataLength = 0;
		mThread = null;
	}

	public void start () {
		mConnectionStart = System.currentTimeMillis();
		mThread.start();
	}

	/**
	 * The flag is checked once, just after the response code is read, and then ends the request as
	 * `CONNECTION_FINISHED_FAILED`; a request already past that point runs to completion.
	 */
	public void stop () {
		mCancel = true;
	}

	public void run() {
		HttpURLConnection connection = null;
		OutputStream output = null;
		OutputStream fileStream = null;
		InputStream stream = null;
		
		try {
			URL url = new URL(mURL);
			connection = (HttpURLConnection)url.openConnection();
			connection.setConnectTimeout(mTimeout);
			connection.setReadTimeout(mTimeout);
			connection.setDoInput(true);
			connection.setUseCaches(false);
			connection.setRequestMethod(mMethod.getValue());

			if (mHeaders != null) {
				// Each "Name: value" line becomes one request property, with spaces or tabs after
				// the colon skipped; "Accept: text/plain\r\nX-A:1" adds (Accept, text/plain) and
				// (X-A, 1), and lines without a colon are ignored.
				Pattern pattern = Pattern.compile("([^:\\r\\n]+):[ \\t]*([^\\r\\n]*)");
				Matcher matcher = pattern.matcher(new String(mHeaders));

				while (matcher.find()) {
					connection.addRequestProperty(matcher.group(1), matcher.group(2));
				}
			}

			if (mData != null) {
				connection.setDoOutput(true);
				// The length is taken from the body array, so it matches the bytes written next.
				connection.addRequestProperty("Content-Length", "" + mData.length);
				output = connection.getOutputStream();
				output.write(mData);
				output.flush();
			}

			// A failure reading the status is swallowed and leaves the code at 0, so the steps
			// below still run.
			try {
				mHTTPStatusCode = connection.getResponseCode();
			} catch (Exception e) {
				mHTTPStatusCode = 0;
			}

			if (mCancel) { 
				mState = CONNECTION_STATE.CONNECTION_FINISHED_FAILED;
				return;
			}

			// Get headers for response.
			mReceivedHeaders = null;
			Map<String, List<String>> headersMap = connection.getHeaderFields(); 

			if (headersMap != null) {
				// Two slots per map entry, with the name at an even index and its values joined
				// with ", " at the next index; two values "a" and "b" become "a, b".
				mReceivedHeaders = new String[headersMap.size() * 2];
				Set<Map.Entry<String, List<String>>> set = headersMap.entrySet();
				Iterator<Map.Entry<String, List<String>>> iterator = set.iterator();
				
				int i = 0;
				while (iterator.hasNext()) {
					Map.Entry<String, List<String>> entry = iterator.next();
					String key = entry.getKey();
					List<String> value = entry.getValue();

					mReceivedHeaders[i] = key;
					mReceivedHeaders[i + 1] = TextUtils.join(", ", value);
					i = i + 2;
				}
			}

			// Only status 200 reads the input stream; every other code, other 2xx included, reads
			// the error stream, and a null error stream makes the read throw and end as failed.
			if (mHTTPStatusCode == HttpURLConnection.HTTP_OK) {
				stream = connection.getInputStream();
			} else {
				stream = connection.getErrorStream();
			}

			if (mWriteToFileFilename != null) {
				fileStream = new FileOutputStream(mWriteToFileFilename);
				byte[] buffer = new byte[READ_CHUNK_LENGTH];
				int length = 0;

				// Copies until `read` returns -1 at end of stream.
				while ((length = stream.read(buffer, 0, buffer.length)) >= 0) {					
					fileStream.write(buffer, 0, length);
				}

				fileStream.close();
				
			} else { // Read into memory, growing the buffer one chunk at a time.
				mReceivedData = new byte[READ_CHUNK_LENGTH];
				int offset = 0;
				int chunkOffset = 0;
				int length = 0;
				int remainder = READ_CHUNK_LENGTH;
				
				// Each read fills the unused tail of the array; when it is full, the array grows
				// by one chunk and the `offset` bytes read so far are copied over. For 5000 bytes,
				// 4096 fill the first array, it grows to 8192, and 904 more leave `offset` at
				// 5000.
				while ((length = stream.read(mReceivedData, offset, remainder)) >= 0) {
					offset = offset + length;
					remainder = remainder - length;
					if (remainder <= 0) {
						chunkOffset = chunkOffset + READ_CHUNK_LENGTH;
						remainder = READ_CHUNK_LENGTH;
						byte[] tempData = new byte[READ_CHUNK_LENGTH + chunkOffset];
						System.arraycopy(mReceivedData, 0, tempData, 0, offset);
						mReceivedData = tempData;
					}
				}

				mReceivedDataLength = offset;
			}

			stream.close();
			// Set only after the whole body is stored, so the getters never expose a partial body
			// as success.
			mState = CONNECTION_STATE.CONNECTION_FINISHED_SUCCESS;
		} catch (Exception e) {
			// Any exception, including a malformed URL or a file that can't be opened, ends in
			// this state.
			mState = CONNECTION_STATE.CONNECTION_FINISHED_FAILED;
		} finally {
			// Each close is attempted on its own with errors ignored, so closing streams already
			// closed on the success path does no harm.
			if (output != null) {
				try{output.close();} catch (Exception e) {}
			}

			if (fileStream != null) {
				try{fileStream.close();} catch (Exception e) {}
			}

			if (stream != null) {
				try{stream.close();} catch (Exception e) {}
			}
			
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
