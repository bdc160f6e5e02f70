package org.op.tools.files;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * File helpers
 */
public class FileTools
{
	/**
	 * Lists the folder's entries, newest (last modified) first; empty for a missing folder
	 */
	public static List<File> getFilesFromFolderSortedByNewest(File folder)
	{
		// null for a missing path, a plain file or a read error.
		File[] files = folder.listFiles();
		List<File> list = new ArrayList<File>();
		if (files == null) return list;
		list.addAll(Arrays.asList(files));
		// The sort is stable, so entries with equal times keep the listing order.
		list.sort(Comparator.comparingLong(File::lastModified).reversed());
		return list;
	}

	/**
	 * Sorts the files alphabetically by name
	 */
	public static void sortByName(List<File> files)
	{
		final Collator collator = Collator.getInstance();
		// Collator compares by the default locale's rules, not by char codes.
		files.sort((a, b) -> collator.compare(a.getName(), b.getName()));
	}

	/**
	 * Expands folders (recursively, each sorted by name) into their files; files are kept as given
	 */
	public static List<File> getAllFiles(List<File> files)
	{
		List<File> all = new ArrayList<File>();
		for (File f : files)
		{
			// null entries and unreadable folders are skipped, not reported.
			if (f == null) continue;
			if (f.isDirectory())
			{
				File[] sub = f.listFiles();
				if (sub == null) continue;
				List<File> subList = new ArrayList<File>(Arrays.asList(sub));
				sortByName(subList);
				// The given order is kept; only folder contents are sorted, and recursion goes as
				// deep as the tree.
				all.addAll(getAllFiles(subList));
			}
			else
			{
				all.add(f);
			}
		}
		return all;
	}

	/**
	 * Gets the extension without the dot, e.g. "jpg"; null when the name has none
	 */
	public static String getExtension(String path)
	{
		if (path == null) return null;
		String name = new File(path).getName();
		int i = name.lastIndexOf('.');
		// Only the last dot of the name part counts: "a.tar.gz" gives "gz", "name." gives null,
		// ".bashrc" gives "bashrc", "dir.x/file" gives null.
		if (i < 0 || i == name.length() - 1) return null;
		return name.substring(i + 1);
	}

	/**
	 * Gets the parent folder of the file
	 */
	public static String getPath(String file)
	{
		// Made absolute first, so a relative "a.txt" yields the working folder; null only for a
		// root.
		File parent = new File(file).getAbsoluteFile().getParentFile();
		return parent == null ? null : parent.getPath();
	}

	/**
	 * Creates a new empty temporary file in the folder appFolderName under the system temp folder;
	 * it is deleted when the program ends
	 */
	public static File createTempFile(String appFolderName, String extension)
	{
		try
		{
			File dir = new File(System.getProperty("java.io.tmpdir"), appFolderName == null ? "tmp" : appFolderName);
			// The mkdirs result is ignored; if the folder is missing, createTempFile throws and
			// this rethrows it as IllegalStateException.
			dir.mkdirs();
			// A null extension gives the suffix ".null".
			File f = File.createTempFile("tmp", "." + extension, dir);
			// Deleted only on a normal JVM exit.
			f.deleteOnExit();
			return f;
		} catch (IOException ex) {
			throw new IllegalStateException(ex);
		}
	}

	public static byte[] readByteArrayFromFile(String path) throws IOException
	{
		// Reads the whole file into memory.
		return Files.readAllBytes(new File(path).toPath());
	}

	public static void writeByteArrayToFile(String path, byte[] data) throws IOException
	{
		Files.write(new File(path).toPath(), data);
	}
}
