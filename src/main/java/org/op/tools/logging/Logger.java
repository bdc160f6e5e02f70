package org.op.tools.logging;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.op.tools.files.FileTools;
import org.op.tools.misc.StringTools;
import org.op.tools.observers.Delegs;
import org.op.tools.os.OsTools;

/**
 * Provides an application logging functionality
 *
 */
public class Logger
{
	
	/**
	 * Holds the most recently constructed Logger, not necessarily the first one. Any new Logger()
	 * replaces the instance that getLogger returns.
	 */
	protected static Logger lastInstance = null;
	
	/**
	 * Gets the logger
	 * @return
	 */
	public static Logger getLogger()
	{
		if (lastInstance==null) lastInstance = new Logger();
		return lastInstance;
	}

	private String logPath = null;
	
	public ArrayList<Delegs.StringObserver> observersLog = new ArrayList<Delegs.StringObserver>();
	
	/**
	 * StringBuilder to store the log
	 */
	protected StringBuilder sb = new StringBuilder();
	
	protected String savedFile = "";
	
	
	private String filenamePrefix = "log";
	
	
	/**
	 * Constructor
	 */
	public Logger()
	{
		lastInstance = this;
	}
	
	
	/**
	 * Deletes all log files in the log folder except the newest one
	 */
	public void deleteOldLogs()
	{
		// Files are scanned newest first; only names containing the prefix and ending in ".txt"
		// are counted.
		List<File> files = FileTools.getFilesFromFolderSortedByNewest(new File(this.getLogFolder()));
		int keepAmount = 1;
		for (File file:files)
		{
			if (file.isFile())
			{
				String fname = file.getName();
				if (fname.indexOf(filenamePrefix)>=0 && fname.endsWith(".txt"))
				{
					//log older than newest log
					if (keepAmount<=0) file.delete();
					keepAmount--;
				}
			}
		}
		
	}
	
	/**
	 * Call at the end of your program to save the logfile
	 */
	public void finish()
	{
		try
		{
			// Records the caller's stack before saving, so the file shows where finish was
			// invoked.
			this.logStep("Logger.finish()",1000);
			
			//delete old files
			deleteOldLogs();
			
			String s = sb.toString();
			// An empty log produces no file, and savedFile keeps its previous value.
			if (s.length()>0)
			{
		        // The timestamp gives each save its own file name within the log folder.
		        String fname = filenamePrefix + "_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".txt";
				
				String folder = getLogFolder();
				new File(folder).mkdirs();
		        savedFile = folder + fname;
			    try (BufferedWriter writer = new BufferedWriter(new FileWriter(savedFile))) {
					writer.write(s);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public String getFullMessage()
	{
		return sb.toString();
	}
	
	/**
	 * Gets the log folder
	 * @return
	 */
	private String getLogFolder()
	{
		if (logPath!=null)
		{
			return logPath;
		}
		else
		{
			String s = OsTools.getUserDir();
			if (!s.endsWith(File.separator))
			{
				s += File.separator;
			}
			// The default folder is "javalog" inside the user directory and always ends with a
			// separator, because file names are appended to it directly.
			return s+"javalog"+File.separator;
		}
	}
	
	/**
	 * Returns the previous log file from this log folder
	 */
	public File getPreviousLogFile()
	{
		List<File> files = FileTools.getFilesFromFolderSortedByNewest(new File(this.getLogFolder()));

		for (File file:files)
		{
			if (file.isFile())
			{
				String fname = file.getName();
				if (fname.indexOf(filenamePrefix)>=0 && fname.endsWith(".txt"))
				{
					// Returns the newest matching file. When called after finish, this is the file
					// just written.
					return file;
				}
			}
		}
		return null;
	}

	/**
	 * Gets the timestamp with current system time
	 * @return
	 */
	private static String getTimestamp()
	{
		SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss.SSS");
		Date date = new Date();
		return dateFormat.format(date);
	}
	
	/**
	 * Adds a message to the log
	 * @param str
	 */
	public void log(String str)
	{
		String logstr = getTimestamp()+ " "+str;
		System.out.println(logstr);
		// Each entry goes to stdout, the in-memory buffer and the observers, in that order. The
		// buffer grows without limit until the process ends.
		sb.append(logstr);
		sb.append(StringTools.BR);
		notifyObservers(logstr);
	}
	
	/**
	 * Adds an error message to the log
	 * @param ex
	 */
	public void log(Throwable ex)
	{
		ex.printStackTrace();
		String exStr = StringTools.toStringWithStackTrace(ex);
		String logstr = getTimestamp()+" "+exStr;
		sb.append(logstr);
		sb.append(StringTools.BR);
		System.out.println(logstr);
		notifyObservers(logstr);
	}
	
	/**
	 * Logs the stack trace
	 */
	public void logStackTrace()
	{
		StackTraceElement[] stes = Thread.currentThread().getStackTrace();
		if (stes!=null && stes.length>0)
		{
			for (StackTraceElement el:stes)
			{
				// Stack frames go only into the buffer: they are not timestamped, printed or sent
				// to observers.
				sb.append(el.toString());
				sb.append(StringTools.BR);
			}
		}
	}
	
	/**
	 * Logs the step
	 * @param str
	 * @param stackLevel  number of stack levels to include into the log.
	 */
	public void logStep(String str, int stackLevel)
	{
		this.log("**** "+str+" ****");
		this.log(StringTools.getStackTrace(stackLevel));
		this.log("**** END "+str+" END ****");
	}

	/**
	 * Sets the log file prefix
	 *
	 * @param filenamePrefix The prefix
	 */
	public void setFilenamePrefix(String filenamePrefix)
	{
		this.filenamePrefix = filenamePrefix;
	}

	/**
	 * Sets the user-defined log location (instead the one
	 * resulting from {@link OsTools#getUserDir()})
	 *
	 * @param preferredLogPath The user-defined log location
	 */
	public void setLogPath(String preferredLogPath) {
		logPath = preferredLogPath;
	}
	
	private void notifyObservers(String content)
	{
		for (Delegs.StringObserver obs:observersLog)
		{
			obs.invoke(content);
		}
	}
}
