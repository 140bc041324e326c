package com.teltetix.logging;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.ConditionVariable;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.logging.Level;
import java.util.regex.Pattern;

/**
 * Base for a static logger that queues entries in memory and has a background thread append them
 * to an HTML log file and a plain-text trace file in the app's files directory.
 */
public abstract class ACTMLogger {
	protected static class ContentValuesComparator implements Comparator<ContentValues> {
        @Override
        public int compare(ContentValues cv1, ContentValues cv2) {
            // Orders entries oldest first by timestamp so each queue drains in time order.
            int rv = (int)(cv1.getAsLong(KEY_TIMESTAMP) - cv2.getAsLong(KEY_TIMESTAMP));
            // Never returns 0: entries with the same millisecond timestamp are still ordered, in
            // no fixed order.
            return (0 == rv) ? -1 : rv;
        }
    }
	
	/**
	 * Appends queued entries to disk. Each file is rotated into a single backup, so there are at
	 * most two files of each kind.
	 */
	protected static class LogFileWriteThread extends Thread {
		private ConditionVariable doFlush;
		private boolean kill;
		private boolean pause;
		private boolean terminated;
		
		private File logFile;
		private FileOutputStream logStream;
		
		private boolean needLogHeader;
		
		private File traceFile;
		private FileOutputStream traceStream;
		private boolean needTraceHeader;
		private long maxTraceSize;
	
		public LogFileWriteThread() {
			super("Traveler Log Thread");
			// One below normal priority so writing yields to the app's own threads.
			setPriority(Thread.NORM_PRIORITY - 1);
			doFlush = new ConditionVariable();
		}
		
		public void run() {
			// Wait for flushAsync() to be called. Exit loop after terminate()
			// is called and terminated flag set to true.
			while (!terminated) {
				// Blocks until flushAsync() or terminate() opens the condition.
				doFlush.block();
				if (kill) {
					break;
				}
				// Closed again before the flush, so the next block() waits only for a flushAsync()
				// that comes after the entries written here.
				doFlush.close();
				flushSync();
			}
		}
		
		/**
		 * Creates both files with their headers if they do not exist yet.
		 */
		public synchronized void init() {
			initLogsFile(false);
			initTraceFile(false);
		}
		
		/** Writes the pending logs once more and stops the thread. */
		public synchronized void terminate() {
			if (!terminated) {
				terminated = true;
				// flushSync() does nothing once terminated, so the last batch, with the footer
				// that terminated asks for, is written here.
				if (!pause) {
					writePendingLogs();
					writePendingTrace();
				}
				// kill is set before the condition is opened so that run() breaks out of its loop
				// instead of flushing again.
				kill = true;
				doFlush.open();
			}
		}
		
		/** Allow writing of logs and trace. */
		public synchronized void startWriting() {
			pause = false;
		}
		
		/** Temporarily stop writing of logs and trace until {@link #startWriting()} is 
		 * called.
		 */
		public synchronized void stopWriting() {
			pause = true;
		}
		
		/** While the thread is not terminated, updated logs are written to the log file synchronously. */
		public synchronized void flushSync() {
			// While paused, entries stay queued and are written by a later flush.
			if (!terminated && !pause) {
				writePendingLogs();
				writePendingTrace();
			}
		}
		
		/** While the thread is not terminated, updated logs are written to the log file asynchronously. */
		public synchronized void flushAsync() {
			if (!terminated && !pause) {
				doFlush.open();
			}
		}
		
		/**
		 * The trace file gets half the configured size. For example, maxLogSize 200000 gives a
		 * trace limit of 100000 bytes per file.
		 */
		public synchronized void maxLogSizeChanged() {
			maxTraceSize = ACTMLogger.maxLogSize / 2;
		}
		
		/**
		 * The stream is reopened in append mode for each batch and closed afterwards, so logStream
		 * is null between batches.
		 */
		private synchronized void writePendingLogs() {
			if (!pendingLogs.isEmpty()) {
				try {
					reopenLogStream();
				} catch (IOException e) {
					Log.e(TAG, "Problem opening log file output stream. Lost pending logs.", e);
					// On an open failure the whole batch is dropped rather than retried.
					pendingLogs.clear();
					return;
				}
				// Still true here only if writing the header in initLogsFile failed, so the header
				// is retried before any entry.
				if (needLogHeader) {
					try {
						if (logHeaderWriter != null) {
							logHeaderWriter.write(logStream);
						} else {
							logStream.write(DEFAULT_LOG_FILE_HEADER);
						}
					} catch (Exception e) {
						Log.e(TAG, "Problem writing header to log file output stream.", e);
					}
					needLogHeader = false;
				}
				// Create the timestamp formats we will use for each log entry.
				char dateFormatOrder[] = android.text.format.DateFormat.getDateFormatOrder(context);
				StringBuffer dateFormatString = new StringBuffer();
				// Drops the year. For example, order ['M','d','y'] builds "M/d/", and the last '/'
				// becomes a space, giving "M/d ". The time is appended right after that space.
				for (char c : dateFormatOrder) {
					if ('y' != c) {
						dateFormatString.append(c).append("/");
					}
				}
				dateFormatString.setCharAt(dateFormatString.length() - 1, ' ');
				SimpleDateFormat dateFormat = new SimpleDateFormat(dateFormatString.toString());
				SimpleDateFormat timeFormat = new SimpleDateFormat(DateFormat.is24HourFormat(context) ? "HH:mm:ss" : "h:mm:ss a");
				
				while (!pendingLogs.isEmpty()) {
					StringBuffer currStr = new StringBuffer();
					ContentValues values = pendingLogs.remove();
					long timestamp = values.getAsLong(KEY_TIMESTAMP);
					Date date = new Date(timestamp);
					String level = values.getAsString(KEY_LEVEL);
					// Compares against Level names, because createContentValues stores
					// level.getName(). Any other level is written without a label.
					if (INFO.toString().equals(level)) {
						level = "<font color=\"green\">INFO</font>&nbsp;";
					} else if (WARNING.toString().equals(level)) {
						level = "<font color=\"orange\">WARNING</font>&nbsp;";
					} else if (SEVERE.toString().equals(level)) {
						level = "<font color=\"red\">SEVERE</font>&nbsp;";
					} else {
						level = "";
					}
					currStr
					.append("<font size=\"-2\">")
					.append(dateFormat.format(date))
					.append(timeFormat.format(date))
					.append("</font>")
					.append("&nbsp;")
					.append(level)
					.append(values.getAsString(KEY_MESSAGE).replaceAll("\n", LOG_LINE_DELIMITER))
					.append(LOG_LINE_DELIMITER);
					byte[] bytes = currStr.toString().getBytes();
					// Rotates when this entry would push the file past MAX_LOG_SIZE (100000
					// bytes). The fixed constant is used here, not maxLogSize.
					if (MAX_LOG_SIZE < logFile.length() + bytes.length) {
						// The batch's stream is closed before the file is rotated and opened again.
						try {
							logStream.close();
						} catch (IOException e) {
							Log.e(TAG, "Problem closing out log file output stream.", e);
						}
						initLogsFile(true);
						try {
							reopenLogStream();
						} catch (IOException e) {
							Log.e(TAG, "Problem opening log file output stream. Lost pending logs.", e);
							pendingLogs.clear();
							return;
						}
					}
					try {
						logStream.write(bytes);
					} catch (IOException e) {
						Log.e(TAG, "Could not add to log: " + currStr.toString(), e);
					}
				}
				try {
					// The footer is written only once the thread has been marked terminated.
					if (terminated) {
						try {
							if (logFooterWriter != null) {
								logFooterWriter.write(logStream);
							} else {
								logStream.write(DEFAULT_LOG_FILE_FOOTER);
							}
						} catch (Exception e) {
							Log.e(TAG, "Problem writing log footer.", e);
						}
					}
					logStream.close();
				} catch (IOException e) {
					Log.e(TAG, "Problem closing out log file output stream.", e);
				}
				logStream = null;
			}
		}
	
		/**
		 * Same batch scheme as writePendingLogs, but with plain tab-separated lines and a limit of
		 * maxTraceSize.
		 */
		private synchronized void writePendingTrace() {
			if (!pendingTrace.isEmpty()) {
				try {
					reopenTraceStream();
				} catch (IOException e) {
					Log.e(TAG, "Problem opening trace file output stream. Lost pending trace.", e);
					pendingTrace.clear();
					return;
				}
				if (needTraceHeader) {
					try {
						if (traceHeaderWriter != null) {
							traceHeaderWriter.write(traceStream);
						} else {
							traceStream.write(DEFAULT_TRACE_HEADER);
						}
					} catch (Exception e) {
						Log.e(TAG, "Problem writing trace header", e);
					}
					needTraceHeader = false;
				}
				Time time = new Time();
				while (!pendingTrace.isEmpty()) {
					StringBuffer currStr = new StringBuffer();
					ContentValues values = pendingTrace.remove();
					long timestamp = values.getAsLong(KEY_TIMESTAMP);
					time.set(timestamp);
					currStr
					.append(time.format("%Y/%m/%d %T."))
					.append(String.format("%03d",timestamp % 1000))
					.append("\t")
					.append(values.getAsString(KEY_THREAD_ID)).append("\t")
					.append(values.getAsString(KEY_LEVEL)).append("\t")
					.append(values.getAsString(KEY_TAG)).append("\t");
					String message = values.getAsString(KEY_MESSAGE);
					// The message and exception fields are each optional. A missing field adds no
					// line.
					if (null != message) {
						currStr.append(message).append(TRACE_LINE_DELIMITER);
					}
					String exception = values.getAsString(KEY_EXCEPTION);
					if (null != exception) {
						currStr.append(exception).append(TRACE_LINE_DELIMITER);
					}
					byte[] bytes = currStr.toString().getBytes();
					// maxTraceSize stays 0 until maxLogSizeChanged() runs, so every entry before
					// then triggers a rotation.
					if (maxTraceSize < traceFile.length() + bytes.length) {
						try {
							traceStream.close();
						} catch (IOException e) {
							Log.e(TAG, "Problem closing out trace file output stream.", e);
						}
						initTraceFile(true);
						try {
							reopenTraceStream();
						} catch (IOException e) {
							Log.e(TAG, "Problem opening trace file output stream. Lost pending trace.", e);
							pendingTrace.clear();
							return;
						}
					}
					try {
						traceStream.write(bytes);
					} catch (IOException e1) {
						Log.e(TAG, "Could not add to trace: " + currStr.toString(), e1);
					}
				}
				try {
					traceStream.close();
				} catch (IOException e) {
					Log.e(TAG, "Problem closing out trace file output stream.", e);
				}
				traceStream = null;	
			}
		}
		
		/**
		 * With newFile true, renames the current file to the backup name, replacing any old
		 * backup, and starts a fresh file. With newFile false, it only creates the file if it is
		 * missing.
		 */
		private void initLogsFile(boolean newFile) {
			File dir = context.getFilesDir();
			if (null == logFile) {
				logFile = new File(dir, LOG_FILE);
			}
			// A missing file needs a header. An existing one is appended to as is.
			needLogHeader = !logFile.exists();
			if (newFile) {
				// Make sure the old backup file has been deleted.
				File backup = new File(dir, LOG_BACKUP_FILE);
				if (backup.exists()) {
					backup.delete();
				}
				logFile.renameTo(backup);
				logFile = new File(dir, LOG_FILE);
				needLogHeader = true;
			}
			if (needLogHeader) {
				try {
					reopenLogStream();
					if (logHeaderWriter != null) {
						logHeaderWriter.write(logStream);
					} else {
						logStream.write(DEFAULT_LOG_FILE_HEADER);
					}
					// Left true if opening or writing fails, so the writer retries the header on
					// its next batch.
					needLogHeader = false;
					logStream.close();
				} catch (IOException e) {
					Log.e(TAG, "Problem writing header to log file output stream.", e);
				}
			}
		}
		
		private void reopenLogStream() throws IOException {
			logStream = new FileOutputStream(logFile, true);
		}
		
		private void initTraceFile(boolean newFile) {
			File dir = context.getFilesDir();
			if (null == traceFile) {
				traceFile = new File(dir, TRACE_FILE);
			}
			needTraceHeader = !traceFile.exists();
			if (newFile) {
				// Make sure the old backup file has been deleted.
				File backup = new File(dir, TRACE_BACKUP_FILE);
				if (backup.exists()) {
					backup.delete();
				}
				traceFile.renameTo(backup);
				traceFile = new File(dir, TRACE_FILE);
				needTraceHeader = true;
			}
			if (needTraceHeader) {
				try {
					reopenTraceStream();
					if (traceHeaderWriter != null) {
						traceHeaderWriter.write(traceStream);
					} else {
						traceStream.write(DEFAULT_TRACE_HEADER);
					}
					needTraceHeader = false;
					traceStream.close();
				} catch (IOException e) {
					Log.e(TAG, "Problem writing header to trace file output stream.", e);
				}
			}
		}
		
		private void reopenTraceStream() throws IOException {
			traceStream = new FileOutputStream(traceFile, true);
		}
	}
	
	/**
	 * Supplies custom header or footer bytes in place of the defaults.
	 */
	public interface LogContributor {
		public void write(OutputStream os) throws IOException;
	}
	public static final int MAX_LOG_SIZE = 100000; 
	
	public static final String SHARED_PREFERENCE_KEY_LOGGING_ENABLED = "com.lotus.android.common.LoggingEnabled";
	public static final String SHARED_PREFERENCE_KEY_LOGCAT_ENABLED = "com.lotus.android.common.LogCatEnabled";
	/** size in KiB (1024 bytes) */
	public static final String SHARED_PREFERENCE_KEY_LOG_SIZE = "com.lotus.android.common.LoggingSize";
	public static final String KEY_LEVEL = "level";
	public static final String KEY_MESSAGE = "message";
	public static final String KEY_EXCEPTION = "exception";
	public static final String KEY_TAG = "tag";
	public static final String KEY_TIMESTAMP = "timestamp";
	public static final String KEY_THREAD_ID = "threadId";
	
	public static final String LOG_FILE = "logs0.html";
	public static final String LOG_BACKUP_FILE = "logs1.html";
	public static final String TRACE_FILE = "trace0.txt";
	public static final String TRACE_BACKUP_FILE = "trace1.txt";
	
	public static final String LOG_LINE_DELIMITER = "<br/>";
	public static final String TRACE_LINE_DELIMITER = "\n";
	
	public static final byte[] DEFAULT_LOG_FILE_HEADER = ("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"><title>Actions-Micro</title></head><body>").getBytes();
	public static final byte[] DEFAULT_LOG_FILE_FOOTER = ("</body></html>").getBytes();
	
	public static final byte[] DEFAULT_TRACE_HEADER = ("").getBytes();
	public static final byte[] DEFAULT_TRACE_FOOTER = ("").getBytes();
	
	public static final Level SEVERE = Level.SEVERE;
	public static final Level WARNING = Level.WARNING;
	public static final Level INFO = Level.INFO;
	public static final Level TRACE = Level.FINE; // Used for main debug level trace messages, should not be used for printing errors.
	
	/**
	 * Matches only logs0.html and logs1.html, while the trace pattern accepts any number.
	 */
	public static final Pattern LOG_FILE_NAME_PATTERN = Pattern.compile("logs[01]\\.html");
	public static final Pattern TRACE_FILE_NAME_PATTERN = Pattern.compile("trace(\\d+)\\.txt");
	
	public static final String UNKNOWN_SOURCE_KEY = "Unknown Source";
	
	private static boolean isInitialized;
	
	protected static long maxLogSize;
	
	/** Whether or not the user wants logging to continue. */
	protected static boolean isEnabled;
	
	/** Whether or not to echo the logs to logcat. */
	static boolean echoToLogCat = true;
	
	protected static SharedPreferences sharedPrefs;
	protected static SharedPreferences.OnSharedPreferenceChangeListener prefChangeListener;
	
	protected static PriorityBlockingQueue<ContentValues> pendingLogs;
	protected static PriorityBlockingQueue<ContentValues> pendingTrace;
	
	/** Used so that a log doesn't update the log file each time an log is made. */
	protected static int numLogsPending;
	
	protected static LogFileWriteThread writeThread;
	
	/** The number of logs to prepare before a flush is called. */
	public static final int PENDING_LOGS_THRESHOLD = 10;
	
	protected static Context context;
	
	public static boolean DEFAULT_LOGGING_ENABLED = true;
	public static Level DEFAULT_LOGGING_LEVEL = INFO;
	/** The size of the buffer to use to store logs. */
	public static int DEFAULT_LOG_SIZE = (2000);
	public static String TAG = "AppLogger";

	public static LogContributor logHeaderWriter;
	public static LogContributor logFooterWriter;
	public static LogContributor traceHeaderWriter;
	public static LogContributor traceFooterWriter;
	
	/**
	 * Binds the logger to the given context and creates the pending log queues.
	 * 
	 * @param c
	 * @return true if the logger was initialized with a new context.
	 */
	public static boolean initialize(Context c) {
		boolean rv = false;
		// A null context or the current context leaves the logger as it is and returns false. A
		// new context replaces both queues, so entries still queued in the old ones are no longer
		// written.
		if ((null != c) && (c != context)) {
			release();
			context = c;
	        Comparator<ContentValues> cvComparator = new ContentValuesComparator();
	        pendingLogs  = new PriorityBlockingQueue<ContentValues>(20, cvComparator);
	        pendingTrace  = new PriorityBlockingQueue<ContentValues>(20, cvComparator);
	        // Both flags are set to true in one assignment, and true is returned.
	        rv = isInitialized = true;
		}
		return rv;
	}
	
	/**
	 * Should be called when the logger app is terminated so that the Logger can be re-initialized again.
	 */
	public static boolean release() {
		if (isInitialized) {
			context = null;
			isInitialized = false;
		}
		return true;
	}
	
	public static boolean isInitialized() {
		return isInitialized;
	}
	
	public static void entry() {
		// No isLoggable check is needed here, because isLoggable accepts every level anyway.
		log(TRACE, null, null, 0, "ENTRY");
	}
	
	public static void entry(String entryText, Object... args) {
		if (isLoggable(TRACE)) {
			if ((args == null) || (args.length == 0)) {
				log(TRACE, null, null, 0, "ENTRY: " + entryText);
			} else {
				log(TRACE, null, null, 0, "ENTRY: " + String.format(entryText, args));
			}
		}
	}
	
	public static void exit() {
		if (isLoggable(TRACE)) {
			log(TRACE, null, null, 0, "EXIT");
		}
	}
	
	public static void exit(String exitText, Object... args) {
		// String.format runs only when arguments are given, so a bare text containing '%' is
		// logged literally.
		if ((args == null) || (args.length == 0)) {
			log(TRACE, null, null, 0, "EXIT: " + exitText);
		} else {
			log(TRACE, null, null, 0, "EXIT: " + String.format(exitText, args));
		}
	}
	
	public static void exit(Object returnValue) {
		log(TRACE, null, null, 0, "EXIT: " + returnValue);
	}
	
	/**
	 * Log a message at the SEVERE level.  
	 * 
	 * @param messageKey The resource value to pass to <code>context.getString</code> to retrieve the message.
	 * @param messageArgs The arguments for the resource retrieved.  
	 * 
	 * @see Context#getString(int, Object)
	 */
	public static void severe(int messageKey, Object... messageArgs) {
		// Needs context to be set, because the message is resolved from resources before logging.
		log(SEVERE, null, null, 0, context.getString(messageKey, messageArgs));
	}
	
	/**
	 * Log a message at the SEVERE level. 
	 * 
	 * @param localizedMessage The message in plain text. These data will not be interpreted directly. 
	 */
	public static void severe(String localizedMessage) {
		if (isLoggable(SEVERE)) {
			log(SEVERE, null, null, 0, localizedMessage);
		}
	}
	
	/**
	 * Log a message, along with a throwable, at the SEVERE level. 
	 * 
	 * @param exception The exception whose message or stack trace should be logged.
	 * @param exceptionMessageKey The resource value to pass to <code>context.getString</code> to retrieve the message.
	 * @param exceptionMessageArgs The arguments for the resource retrieved.  
	 * 
	 * @see Context#getString(int, Object)
	 */
	public static void severe(Throwable exception, int exceptionMessageKey, Object... exceptionMessageArgs) {
		if (isLoggable(SEVERE)) { 
			log(SEVERE, null, null, 0, exception, context.getString(exceptionMessageKey, exceptionMessageArgs));
		}
	}
	
	/**
	 * Log a message at the WARNING level. 
	 * 
	 * @param messageKey The resource value to pass to <code>context.getString</code> to retrieve the message.
	 * @param messageArgs The arguments for the resource retrieved. 
	 */
	public static void warning(int messageKey, Object... messageArgs) {
		if (isLoggable(WARNING)) {
			log(WARNING, null, null, 0, context.getString(messageKey, messageArgs));
		}
	}
	
	/**
	 * Log a message at the WARNING level. 
	 * 
	 * @param localizedMessage The message in plain text. These data will not be interpreted directly.
	 */
	public static void warning(String localizedMessage) {
		if (isLoggable(WARNING)) {
			log(WARNING, null, null, 0, localizedMessage);
		}
	}
	
	/**
	 * Log a message, along with a throwable, at the WARNING level. 
	 * 
	 * @param exception The exception whose message or stack trace should be logged.
	 * @param exceptionMessageKey The resource value to pass to <code>context.getString</code> to retrieve the message.
	 * @param exceptionMessageArgs The arguments for the resource retrieved. 
	 * 
	 * @see Context#getString(int, Object)
	 */
	public static void warning(Throwable exception, int exceptionMessageKey, Object... exceptionMessageArgs) {
		if (isLoggable(WARNING)) {
			log(WARNING, null, null, 0, exception, context.getString(exceptionMessageKey, exceptionMessageArgs));
		}
	}
	
	/**
	 * Logs a message at the INFORMATIONAL level. 
	 * 
	 * @param messageKey The resource value to pass to <code>context.getString</code> to retrieve the message.
	 * @param messageArgs The arguments for the resource retrieved. 
	 * 
	 * @see Context#getString(int, Object)
	 */
	public static void info(int messageKey, Object... messageArgs) {
		if (isLoggable(INFO)) {
			log(INFO, null, null, 0, context.getString(messageKey, messageArgs));
		}
	}
	
	/**
	 * Logs a message at the INFORMATIONAL level. 
	 * 
	 * @param localizedMessage The message in plain text. These data will not be interpreted directly.
	 */
	public static void info(String localizedMessage) {
		if (isLoggable(INFO)) {
			log(INFO, null, null, 0, localizedMessage);
		}
	}
	
	/**
	 * Logs a message at the TRACE level.
	 * 
	 * @param messageFormat A message format string as described in {@link String#format(String, Object...)}.
	 * @param args The arguments to the format string.
	 */
	public static void trace(String messageFormat, Object... args) {
		// These names are ignored by the plain-message log overload, which always uses its own
		// tag.
		String className = "Actions-Micro", methodName = "ACTMLogger";
		if ((args == null) || (args.length == 0)) {
			log(TRACE, className, methodName, 0, messageFormat);
		} else {
			log(TRACE, className, methodName, 0, String.format(messageFormat, args));
		}
	}
	
	/**
	 * Logs a throwable at the TRACE level. In addition to
	 * the possible localized message in the Throwable object, the stack
	 * trace is also logged.
	 * 
	 * @param exception An exception or other throwable.
	 */
	public static void trace(Throwable exception) {
		if (isLoggable(TRACE)) {
			log(TRACE, null, null, 0, exception, null);
		}
	}
	
	/**
	 * Logs a message at the TRACE level. In addition to
	 * the message, the exception's stack trace is also logged.
	 * 
	 * @param exception An exception or other throwable.
	 */
	public static void trace(Throwable exception, String messageFormat, Object... args) {
		if (isLoggable(TRACE)) {
			if ((args == null) || (args.length == 0)) {
				log(TRACE, null, null, 0, exception, messageFormat);
			} else {
				log(TRACE, null, null, 0, exception, String.format(messageFormat, args));
			}
		}
	}
	
	/**
	 * Writing is paused so the thread cannot append to a file while it is being deleted. init()
	 * then recreates the files with headers. Returns false if any delete failed.
	 */
	public static boolean clearLogs() {
		boolean rv = true;
		if (null != writeThread) {
			writeThread.stopWriting();
		}
		for (File file : context.getFilesDir().listFiles()) {
			String fileName = file.getName();
			if (Pattern.matches(TRACE_FILE_NAME_PATTERN.pattern(), fileName) || Pattern.matches(LOG_FILE_NAME_PATTERN.pattern(), fileName)) {
				rv &= file.delete();
			}
		}
		if (null != writeThread) {
			writeThread.init();
			writeThread.startWriting();
		}
		return rv;
	}
	
	/**
	 * Returns the bytes still available to both kinds of file. The size preference defaults to
	 * 100, which is treated as KiB. For example, with 100 KiB (102400 bytes), 30000 bytes of trace
	 * and 50000 bytes of logs: 72400 + (200000 - 50000) = 222400.
	 */
	public static long reserveSpaceRemaining() {
		long logsSpaceRemaining, currTraceSize, currLogsSize, record;
    	long max = sharedPrefs.getInt(SHARED_PREFERENCE_KEY_LOG_SIZE, 100) * 1024L;
    	currTraceSize = currLogsSize = 0;
    	for (File file : context.getFilesDir().listFiles()) {
	    	String name = file.getName();
	    	if (Pattern.matches(TRACE_FILE_NAME_PATTERN.pattern(), name)) {
	    		currTraceSize += file.length();
	    	}
	    	if (Pattern.matches(LOG_FILE_NAME_PATTERN.pattern(), name)) {
	    		currLogsSize += file.length();
	    	}
    	}
    	logsSpaceRemaining = Math.max(0, max - currTraceSize);
    	// Log room is counted against two files of MAX_LOG_SIZE each: the current file and its
    	// backup.
    	record = Math.max(0, MAX_LOG_SIZE * 2 - currLogsSize); 
		logsSpaceRemaining += record;
		return logsSpaceRemaining;
	}
	
	/**
	 * Every level is accepted, so the isLoggable guards never filter anything.
	 */
	public static boolean isLoggable(Level traceLevel) {
		return true;
	}
	
	public static void flushSync() {
		if (writeThread != null) {
			writeThread.flushSync();
		}
	}
	
	public static void flushAsync() {
		if (writeThread != null) {
			writeThread.flushAsync();
		}
	}
	
	/**
	 * For example, "Foo", "bar" and 42 give "Foo.bar:42".
	 */
	protected static String createTag(String className, String methodName, int lineNumber) {
		StringBuffer tag = new StringBuffer(className);
		tag.append(".").append(methodName).append(":").append(lineNumber);
		return tag.toString();
	}
	
	
	/**
	 * Only echoes to logcat under a fixed tag. Nothing is queued for the files, and the class,
	 * method and line arguments are not used.
	 */
	protected static boolean log(Level level, String className, String methodName, int lineNumber, String localMessage) {
		boolean rv;
		String tag =  "Actions-Micro";
		echoToLogCat(level, tag, localMessage);
		rv = true;
		return rv;
	}
	
	/**
	 * exception must not be null. It is dereferenced without a check.
	 */
	protected static boolean log(Level level, String className, String methodName, int lineNumber, Throwable exception, String localMessage) {
		String tag;
		String exceptionMessage;
		if ((null != className) && (null != methodName)) {
			tag = createTag(className, methodName, lineNumber);
		} else {
			tag = UNKNOWN_SOURCE_KEY;
		}
		// TRACE keeps the raw message. Other levels use the localized one.
		if (TRACE.equals(level)) {
			exceptionMessage = exception.getMessage();
		} else {
			exceptionMessage = exception.getLocalizedMessage();
		}
		StringWriter writer = new StringWriter();
		exception.printStackTrace(new PrintWriter(writer));
		// With no message of its own, the exception's message becomes the entry message and the
		// stack trace becomes the exception field. Otherwise the exception field holds the
		// exception message, a newline, then the stack trace.
		if (localMessage == null) {
			localMessage = exceptionMessage;
			exceptionMessage = writer.toString();
		} else {
			exceptionMessage = exceptionMessage == null ? writer.toString() : exceptionMessage + "\n" + writer.toString();
		}
		echoToLogCat(level, tag, exception, localMessage == null ? exceptionMessage : localMessage);
		return log(createContentValues(level, System.currentTimeMillis(), tag, localMessage, exceptionMessage));
	}
	
	/**
	 * TRACE entries go only to the trace file. Every other level goes to the log file, and also to
	 * the trace file when logging is enabled or the level is SEVERE, WARNING or INFO.
	 */
	protected static boolean log(ContentValues values) {
		boolean rv;
        String level = values.getAsString(KEY_LEVEL);
        if (TRACE.toString().equals(level)) {
        	rv = pendingTrace.add(values);
        } else {
        	// Add to all log types
        	rv = pendingLogs.add(values);
        	if (isEnabled || SEVERE.toString().equals(level) || WARNING.toString().equals(level) || INFO.toString().equals(level)) {
        		rv &= pendingTrace.add(values);
        	}
        }
        // Every tenth queued entry wakes the writer. writeThread must be set by then or this
        // throws. Fewer entries stay queued until a flush is requested.
        if (PENDING_LOGS_THRESHOLD <= ++numLogsPending) {
        	numLogsPending = 0;
        	writeThread.flushAsync();
        }
        return rv;
	}

	protected static void echoToLogCat(Level level, String tag, String localMessage) {
		if (SEVERE.equals(level)) {
			Log.e(tag, localMessage);
		} else if (WARNING.equals(level)) {
			Log.w(tag, localMessage);
		} else if (INFO.equals(level)) {
			Log.i(tag, localMessage);
		} else if (TRACE.equals(level) && echoToLogCat) {
			Log.v(tag, localMessage);
		}
	}
	
	protected static void echoToLogCat(Level level, String tag, Throwable exception, String localMessage) {
		if (SEVERE.equals(level)) {
			Log.e(tag, localMessage, exception);
		} else if (WARNING.equals(level)) {
			Log.w(tag, localMessage, exception);
		} else if (INFO.equals(level)) {
			Log.i(tag, localMessage, exception);
		} else if (TRACE.equals(level) && echoToLogCat) {
			Log.v(tag, localMessage, exception);
		}
	}

	protected static void updatePrefEnabled() {
    	isEnabled = sharedPrefs.getBoolean(SHARED_PREFERENCE_KEY_LOGGING_ENABLED, DEFAULT_LOGGING_ENABLED);
    }
    
    protected static void updatePrefLogSize() {
    	int newMax = sharedPrefs.getInt(SHARED_PREFERENCE_KEY_LOG_SIZE, 100);
    	// Values below 100 fall back to MAX_LOG_SIZE. Otherwise the value is multiplied by 1000,
    	// so 250 gives 250000 bytes.
    	maxLogSize = (100 <= newMax) ? newMax * 1000 : MAX_LOG_SIZE;
    	// writeThread must exist before preferences are read, or this throws.
    	writeThread.maxLogSizeChanged();
    }
    
    private static ContentValues createContentValues(Level level, long timestamp, String tag, String localMessage, String exception) {
    	ContentValues values = new ContentValues();
        values.put(KEY_LEVEL, level.getName());
        values.put(KEY_TIMESTAMP, timestamp);
        values.put(KEY_TAG, tag);
        values.put(KEY_MESSAGE, localMessage);
        values.put(KEY_THREAD_ID, Thread.currentThread().getId());
        // The key is omitted when there is no exception, so the trace writer reads null and skips
        // that line.
        if (null != exception) {
        	values.put(KEY_EXCEPTION, exception);
        }
        return values;
    }
    
	/**
	 * packageName is not used. A single parameter is appended as is. With several parameters, the
	 * first is used as the format only if it is a String. Otherwise only "ENTRY: " is logged.
	 */
	public static void zIMPLentry(String packageName, String className, String methodName, int line, Object ... parms) {
		StringBuffer msg = new StringBuffer("ENTRY");
		if ((parms != null) && (parms.length > 0)) {
			msg.append(": ");
			if (parms.length == 1) {
				msg.append(parms[0]);
			} else {
				// First parameter is the format string, the rest are its arguments.
				if (parms[0] instanceof String) {
					String message = (String)parms[0];
 					// Shifts the arguments left in place. The array keeps its length, so the last
 					// argument appears twice, and String.format ignores the surplus one.
 					System.arraycopy(parms, 1, parms, 0, parms.length - 1);
					msg.append(String.format(message, parms));
				}
			}
		}
		log(TRACE, className, methodName, line, msg.toString());
	}
	
	public static void zIMPLexit(String packageName, String className, String methodName, int line, Object ... parms) {
		StringBuffer msg = new StringBuffer("EXIT");
		if ((parms != null) && (parms.length > 0)) {
			msg.append(": ");
			if (parms.length == 1) {
				msg.append(parms[0]);
			} else {
				// First parameter is the format string, the rest are its arguments.
				if (parms[0] instanceof String) {
					String message = (String)parms[0];
 					// Same in-place shift as in zIMPLentry, leaving a duplicated last argument
 					// that String.format ignores.
 					System.arraycopy(parms, 1, parms, 0, parms.length - 1);
					msg.append(String.format(message, parms));
				}
			}
		}
		log(TRACE, className, methodName, line, msg.toString());
	}

	public static void zIMPLtrace(String packageName, String className, String methodName, int line, String messageFormat, Object... args) {
		if ((null != args) && (0 != args.length)) {
			log(TRACE, className, methodName, line, String.format(messageFormat, args));
		} else {
			log(TRACE, className, methodName, line, messageFormat);
		}
	}
	
	/**
	 * Routes through the Throwable overload, which is the only path that queues entries for the
	 * files. exception must not be null.
	 */
	public static void zIMPLtrace(String packageName, String className, String methodName, int line, Throwable exception, String messageFormat, Object... args) {
		if ((null != args) && (0 != args.length)) {
			log(TRACE, className, methodName, line, exception, String.format(messageFormat, args));
		} else {
			log(TRACE, className, methodName, line, exception, messageFormat);
		}
	}
	
	public static void zIMPLtrace(String packageName, String className, String methodName, int line, Throwable exception) {
		log(TRACE, className, methodName, line, exception, null);
	}
	
	public static void zIMPLsevere(String packageName, String className, String methodName, int line, int messageKey, Object... messageArgs) {
		log(SEVERE, className, methodName, line, context.getString(messageKey, messageArgs));
	}
	
	public static void zIMPLsevere(String packageName, String className, String methodName, int line, String localMessage) {
		log(SEVERE, className, methodName, line, localMessage);
	}
	
	public static void zIMPLsevere(String packageName, String className, String methodName, int line, Throwable exception, int messageKey, Object... messageArgs) {
		log(SEVERE, className, methodName, line, exception, context.getString(messageKey, messageArgs));
	}
	
	public static void zIMPLwarning(String packageName, String className, String methodName, int line, int messageKey, Object... messageArgs) {
		log(WARNING, className, methodName, line, context.getString(messageKey, messageArgs));
	}
	
	public static void zIMPLwarning(String packageName, String className, String methodName, int line, String localMessage) {
		log(WARNING, className, methodName, line, localMessage);
	}
	
	public static void zIMPLwarning(String packageName, String className, String methodName, int line, Throwable exception, int messageKey, Object... messageArgs) {
		log(WARNING, className, methodName, line, exception, context.getString(messageKey, messageArgs));
	}
	
	public static void zIMPLinfo(String packageName, String className, String methodName, int line, int messageKey, Object... messageArgs) {
		log(INFO, className, methodName, line, context.getString(messageKey, messageArgs));
	}
	
	public static void zIMPLinfo(String packageName, String className, String methodName, int line, String localMessage) {
		log(INFO, className, methodName, line, localMessage);
	}
}
