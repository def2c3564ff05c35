package com.ralvelor.id.common.fileio;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * File helpers.
 */
public class FileIO {

	/**
	 * Reads a text file.
	 * 
	 * @param fileName the name of the file
	 * @return the lines of the file, or null if there is nothing to read
	 */
	public static String[] readText(String fileName) {
		try {
			List<String> lines = Files.readAllLines(Paths.get(fileName));
			// An empty file and any read failure both give null, so callers cannot tell them
			// apart.
			return lines.isEmpty() ? null : lines.toArray(new String[lines.size()]);
		} catch (Exception e) {
			return null;
		}
	}
}
