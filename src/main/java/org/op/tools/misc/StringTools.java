package org.op.tools.misc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.Base64;
import java.util.Locale;

/**
 * String helpers
 */
public class StringTools
{
	/**
	 * Line break used in log and dialog texts
	 */
	public static final String BR = "\n";

	public static boolean isEmpty(String s)
	{
		// Text made only of whitespace counts as empty.
		return s == null || s.trim().length() == 0;
	}

	/**
	 * Null-safe equals
	 */
	public static boolean equalsStr(String a, String b)
	{
		return a == null ? b == null : a.equals(b);
	}

	/**
	 * Trimmed NFC form of a user text; null becomes ""
	 */
	public static String normalize(String s)
	{
		if (s == null) return "";
		// NFC makes composed and decomposed forms of the same letter compare equal.
		return Normalizer.normalize(s, Normalizer.Form.NFC).trim();
	}

	/**
	 * Removes accents and drops every other non-ASCII character; null becomes ""
	 */
	public static String toAsciiString(String s)
	{
		if (s == null) return "";
		// NFD splits an accented letter into base letter plus mark, and dropping chars of 128 and
		// above keeps the base, e.g. "é" gives "e"; letters with no decomposition, such as "ß",
		// vanish.
		String d = Normalizer.normalize(s, Normalizer.Form.NFD);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < d.length(); i++)
		{
			char c = d.charAt(i);
			if (c < 128) sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * Cuts the text to at most max characters; null stays null
	 */
	public static String truncate(String s, int max)
	{
		// A negative max makes substring throw.
		if (s == null || s.length() <= max) return s;
		return s.substring(0, max);
	}

	public static String toStringWithStackTrace(Throwable ex)
	{
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		ex.printStackTrace(pw);
		// Flushed so the writer holds the whole trace before it is read.
		pw.flush();
		return sw.toString();
	}

	/**
	 * Gets the current thread's stack (callers of this method), at most levels frames
	 */
	public static String getStackTrace(int levels)
	{
		// With levels 0 or less, the result is empty.
		StackTraceElement[] stes = Thread.currentThread().getStackTrace();
		StringBuilder sb = new StringBuilder();
		// 0 is Thread.getStackTrace, 1 this method
		for (int i = 2; i < stes.length && i - 2 < levels; i++)
		{
			sb.append(stes[i].toString());
			sb.append(BR);
		}
		return sb.toString();
	}

	/**
	 * Formats a time as ffmpeg takes it: HH:MM:SS.mmm
	 */
	public static String getMsToTimeString(long ms)
	{
		// E.g. 3723004 ms gives "01:02:03.004"; hours do not wrap at 24.
		long h = ms / 3600000;
		long m = (ms / 60000) % 60;
		long s = (ms / 1000) % 60;
		long milli = ms % 1000;
		return String.format(Locale.US, "%02d:%02d:%02d.%03d", h, m, s, milli);
	}

	/**
	 * Formats a duration for people, e.g. "1:02:03.4", "2:03.4" or "3.4s"
	 */
	public static String getMsToTimeStringReadable(int ms)
	{
		// E.g. 3723450 gives "1:02:03.4" and 123456 gives "2:03.4"; tenths are cut off, not
		// rounded.
		int h = ms / 3600000;
		int m = (ms / 60000) % 60;
		int s = (ms / 1000) % 60;
		int tenth = (ms % 1000) / 100;
		if (h > 0) return String.format(Locale.US, "%d:%02d:%02d.%d", h, m, s, tenth);
		if (m > 0) return String.format(Locale.US, "%d:%02d.%d", m, s, tenth);
		return String.format(Locale.US, "%d.%ds", s, tenth);
	}

	public static String toString(int v)
	{
		return Integer.toString(v);
	}

	/**
	 * Formats the value with the given number of decimals ('.' as separator)
	 */
	public static String toString(double v, int decimals)
	{
		// Locale.US keeps '.' whatever the default locale is.
		return String.format(Locale.US, "%." + decimals + "f", v);
	}

	/**
	 * e.g. "1920x1080"
	 */
	public static String toSizeString(double width, double height)
	{
		// E.g. 1919.6 x 1080.4 gives "1920x1080".
		return Math.round(width) + "x" + Math.round(height);
	}

	/**
	 * e.g. "#ff8000"
	 */
	public static String getColorHexCode(java.awt.Color c)
	{
		return String.format("#%02x%02x%02x", c.getRed(), c.getGreen(), c.getBlue());
	}

	/**
	 * Parses an int; 0 on bad input
	 */
	public static int parseInt(String s)
	{
		try
		{
			// null text is caught too, so 0 comes back for both "0" and bad input.
			return Integer.parseInt(s.trim());
		} catch (Exception ex) {
			return 0;
		}
	}

	/**
	 * Parses a double with '.' or ',' as decimal separator; throws NumberFormatException on bad text
	 */
	public static double parseDoubleAnySep(String s)
	{
		// Every ',' becomes '.', so "1,234.5" turns into "1.234.5" and throws.
		return Double.parseDouble(s.trim().replace(',', '.'));
	}

	/**
	 * Java-serializes the object into a Base64 text
	 */
	public static String serializeToString(Object o)
	{
		try
		{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(bos);
			// The object and everything it references must be Serializable, or
			// IllegalArgumentException is thrown.
			oos.writeObject(o);
			oos.close();
			return Base64.getEncoder().encodeToString(bos.toByteArray());
		} catch (Exception ex) {
			throw new IllegalArgumentException(ex);
		}
	}

	/**
	 * Reverse of {@link #serializeToString(Object)}; only the classes named in allowedClasses
	 * (an ObjectInputFilter pattern list, separated by ';') are read
	 */
	public static Object deserializeFromString(String s, String allowedClasses)
	{
		try
		{
			ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(s.trim())));
			// "!*" rejects every class the list does not allow, and readObject then throws.
			ois.setObjectInputFilter(ObjectInputFilter.Config.createFilter(allowedClasses + ";!*"));
			Object o = ois.readObject();
			ois.close();
			return o;
		} catch (Exception ex) {
			// Every failure, bad Base64 included, comes out as IllegalArgumentException.
			throw new IllegalArgumentException(ex);
		}
	}

	/**
	 * UTF-8 bytes of the text as a stream
	 */
	public static InputStream getInputStream(String s)
	{
		return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
	}
}
