/*
 * Downloads a voice file from a URL into a local directory unless a file with that name is already
 * there, and reports the result as a status code.
 */
package com.fw.gps.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class DownloadVoice {
	private static URL url = null; 
	/**
	 * Returns -2 when the file already exists and nothing is fetched, 0 when the file was written,
	 * and -1 when the write returns null or an IOException occurs.
	 */
	public static int downloadmp(String strUrlpath, String path, String filename){
		try {
			int status = -1;
			FileUtils fileutils = new FileUtils();
			if(fileutils.isFileExist(path + filename)){
				status = -2;
			}else{
				//下载语音文件到sdcard
				InputStream inputstream = getInputStreamFromUrl(strUrlpath);
				// The stream is closed on success and when the write returns null.
				File resultFile = fileutils.write2SDFromInput(path,filename,inputstream);
				if(resultFile == null){
					inputstream.close();
					status = -1;
				}else{
					inputstream.close();
					status = 0;
				}
			}
			return status;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return -1;
	}
	
	/**
	 * Opens an HTTP connection and returns its response body stream, which the caller must close;
	 * the URL is kept in a static field shared by all calls.
	 */
	public static InputStream getInputStreamFromUrl(String strUrlpath) throws MalformedURLException,IOException{ 
		url = new URL(strUrlpath); 
		HttpURLConnection urlconn = (HttpURLConnection)url.openConnection(); 
		InputStream inputstream = urlconn.getInputStream(); 
		return inputstream; 
	} 
}
