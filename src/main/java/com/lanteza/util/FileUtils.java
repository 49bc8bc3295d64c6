/*
 * Static file helpers built on java.io.File and java.nio.file: a copy that overwrites, recursive
 * delete and walk, file name sanitizing, and renaming a file aside to a numbered name.
 */
package com.lanteza.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileUtils
{
	public static void copyFile2(File src, File dst) throws IOException
	{
		// REPLACE_EXISTING overwrites dst; without it Files.copy throws when dst exists.
		Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	public static boolean deleteDirectory(File dir)
	{
		if (dir == null || !dir.exists())
			return false;
		// listFiles returns null for a non-directory or on an I/O error, which skips straight to
		// deleting dir itself.
		File[] files = dir.listFiles();
		if (files != null)
		{
			for (File file : files)
			{
				if (file.isDirectory())
					deleteDirectory(file);
				else
					file.delete();
			}
		}
		// The result reports only dir itself; a child that could not be deleted leaves dir in
		// place and makes this false.
		return dir.delete();
	}

	/** Replaces the characters a file name may not hold. */
	public static String toValidFilename(String name)
	{
		if (name == null)
			return null;
		StringBuilder sb = new StringBuilder(name.length());
		for (int i = 0; i < name.length(); i++)
		{
			char c = name.charAt(i);
			// Control characters below 0x20 and the nine reserved characters become underscores,
			// so "a:b?.txt" becomes "a_b_.txt".
			if (c < 0x20 || "\\/:*?\"<>|".indexOf(c) >= 0)
				c = '_';
			sb.append(c);
		}
		return sb.toString();
	}

	public static void traverseDirectory(File dir, IFileProcess process)
	{
		File[] files = dir.listFiles();
		if (files == null)
			return;
		for (File file : files)
		{
			// Directories are entered depth first; only plain files reach process.
			if (file.isDirectory())
				traverseDirectory(file, process);
			else
				process.onFile(file);
		}
	}

	/** Moves an existing file aside to the first free name of the form name_N.ext. */
	public static void versionFile(File file)
	{
		if (file == null || !file.exists())
			return;
		String fileName = file.getName();
		String base = fileName;
		String ext = "";
		int dot = fileName.lastIndexOf('.');
		// dot > 0 keeps a leading dot as part of the name, so ".cfg" has no extension; "clip.mp4"
		// tries clip_1.mp4, then clip_2.mp4 and so on.
		if (dot > 0)
		{
			base = fileName.substring(0, dot);
			ext = fileName.substring(dot);
		}
		int version = 0;
		File target;
		do
		{
			version++;
			target = new File(file.getParentFile(), base + "_" + version + ext);
		}
		while (target.exists());
		file.renameTo(target);
	}
}
