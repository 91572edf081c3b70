package com.fw.gps.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

	public boolean isFileExist(String fileName) {
		return new File(fileName).exists();
	}

	/**
	 * Writes input to path + fileName, making the folders first. Returns the file, or null when
	 * the write fails (the partial file is then removed, so isFileExist does not report it).
	 */
	public File write2SDFromInput(String path, String fileName, InputStream input) {
		File file = new File(path + fileName);
		OutputStream output = null;
		try {
			// A folder that already exists makes mkdirs return false; that is ignored, and a
			// folder that cannot be made fails at the FileOutputStream.
			new File(path).mkdirs();
			output = new FileOutputStream(file);
			byte[] buffer = new byte[4096];
			int count;
			// input is read to its end but not closed here; it stays the caller's.
			while ((count = input.read(buffer)) != -1) {
				output.write(buffer, 0, count);
			}
			output.close();
			return file;
		} catch (IOException e) {
			e.printStackTrace();
			if (output != null) {
				try {
					output.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			file.delete();
			return null;
		}
	}
}
