/*
 * Fetches HTTP content on worker threads. GetStringFromHTTP starts a text thread and blocks while
 * polling it, for about ten seconds at most. GetFileFromHTTP starts a file thread and returns at
 * once; callers then poll IsFileDownloadActive, IsFileDownloadSuccess and GetFileDownloadProgress,
 * which read the thread kept in m_activeFileDownloader. A file counts as good only when its byte
 * count and MD5 hex both match the known values.
 */
package com.tencent.tmgp.pingpong;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class PingPongHttpDownload
{
	/**
	 * The body is empty, so every message passed here is discarded; only the Log.i call in
	 * FileDownloadThread reaches the system log.
	 */
	public static void LOG(String message){
	}
		
	// MD5処理
	static public String GetMD5(String filename)
	{
		// The file is read in 32 KB chunks. The result stays empty if MD5 is unavailable or the
		// file cannot be opened or read, because rv is set only after a full digest.
		String rv = "";
	    try {
	        MessageDigest digest = MessageDigest.getInstance("MD5");
	        InputStream inStream = new FileInputStream(filename);
	        byte[] buffer = new byte[32768];
	        while (true) {
	            int numRead = inStream.read(buffer);
	            if (numRead <= 0) {
	                break;
	            }
	            digest.update(buffer, 0, numRead);
	        }
	        inStream.close();
	        byte[] md5Bytes = digest.digest();
	        rv = convertHashToString(md5Bytes);

	    } catch (NoSuchAlgorithmException e) {
	        e.printStackTrace();
	        rv = "";
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return rv;
	}

	private static String convertHashToString(byte[] md5Bytes)
	{
		String returnVal = "";
		for (int i = 0; i < md5Bytes.length; i++) {
			// Adding 0x100 forces three hex digits and substring(1) drops the leading 1, so each
			// byte gives exactly two digits: 0x0a becomes "10a" and then "0a".
			returnVal += Integer.toString((md5Bytes[i] & 0xff) + 0x100, 16).substring(1);
		}
		return returnVal.toUpperCase();
	}
	
		
	private static HttpURLConnection MakeNewConnection(String _url)
	{
		HttpURLConnection connection = null;
		try
		{
			URL url = new URL(_url);
			connection = (HttpURLConnection) url.openConnection();
			connection.setInstanceFollowRedirects(true);
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(5000);

			boolean redirect = false;
			// getResponseCode sends the request here, so a failure to connect throws and
			// MakeNewConnection returns null.
			int status = connection.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK)
			{
				if (status == HttpURLConnection.HTTP_MOVED_TEMP
					|| status == HttpURLConnection.HTTP_MOVED_PERM
					|| status == HttpURLConnection.HTTP_SEE_OTHER)
				redirect = true;
			}
			// Only one manual hop is made for 301, 302 or 303. The redirected connection's status
			// is not checked, and its request is sent when the caller reads from it.
			if (redirect)
			{
				String newUrl = connection.getHeaderField("Location");
				connection = (HttpURLConnection) new URL(newUrl).openConnection();
				connection.setConnectTimeout(5000);
				connection.setReadTimeout(5000);				
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			LOG("@MakeNewConnection failed : " + e.getMessage());			
			return null;
		}
		return connection;
	}
	
	public class TextDownloadThread extends Thread
	{
		public String m_url = "";
		public String m_result = "";
		public String m_errorMessage = "";
		public boolean m_isSucceeded = false;
		public volatile boolean m_done = false;
		
		public void run()
		{	        	
			try
			{
				HttpURLConnection conn = MakeNewConnection(m_url);
				if (conn != null)
				{
	    		    conn.connect();
	    		    InputStream is = conn.getInputStream();
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					byte[] b = new byte[10000];
					for (int n;(n=is.read(b))!=-1;)
					{
						out.write(b, 0, n);
					}
					// The buffered bytes are decoded with the platform default charset.
					m_result = out.toString();
					m_isSucceeded = true;
					m_done = true;
					is.close();
					conn.disconnect();
				} else {
					m_errorMessage = "MakeNewConnection failed";
					m_done = true;
				}
			} catch (IOException e) {
				m_errorMessage = e.toString();
				m_done = true;
	    	}
		}
	}

	public String GetStringFromHTTP(String url)
	{
		TextDownloadThread downloadThread = new TextDownloadThread();
		downloadThread.m_url = url;
		downloadThread.start();
		// Because the decrement comes before the check, there are at most ten one-second sleeps.
		// On timeout the worker keeps running, and any interrupt during a sleep is ignored.
		int retryCount = 11;
		while (!downloadThread.m_done)
		{
			--retryCount;
			if (retryCount == 0) {
				break;
			}
			try {
				Thread.sleep(1000);
				LOG("waiting...");					
			} catch (InterruptedException e) {
			}
		}		
		
		if (retryCount == 0) {
			LOG("request timeout");
		}
		
		if (!downloadThread.m_isSucceeded) {
			LOG("error : " + downloadThread.m_errorMessage);
		}
		LOG("GetStringFromHTTP success : " + downloadThread.m_result);
		
		// m_result is returned even on failure or timeout, and in those cases it is still the
		// empty string.
		return downloadThread.m_result;
	}	
	
	public class FileDownloadThread extends Thread
	{
		public String m_url = "";
		public String m_destinationFileName;
		public String m_errorMessage = "";
		public boolean m_isSucceeded = false;
		public volatile boolean m_done = false;
		public volatile float m_progress = 0; // 0~1
		
		public long m_knownFileSize;		
		public String m_knownMD5;
		public String m_md5;
		
		public void run()
		{
			try
			{
				File file = new File(m_destinationFileName);
				long totalReadCount = 0L;					
				FileOutputStream fw;
				// An old file is renamed to a timestamp-suffixed name and then deleted, so a fresh
				// empty file can be created at the original path.
				if (file.exists()) {
					LOG("deleting old file : " + m_destinationFileName + ":" +  file.length());					
					File file2 = new File(m_destinationFileName + System.currentTimeMillis());
					file.renameTo(file2);
					file2.delete();
				}
					
				file.createNewFile();
				fw = new FileOutputStream(m_destinationFileName);

				HttpURLConnection conn = MakeNewConnection(m_url);
				if (conn == null) {
					fw.close();
					m_errorMessage = "MakeNewConnection failed";
					m_done = true;
					return;
				}
				try
				{
					InputStream in = new BufferedInputStream(conn.getInputStream());
					byte[] b = new byte[32768];
					int n;
							    		
					LOG("beginning download now.");	
					while ((n=in.read(b))>0) 
					{
						totalReadCount += n;						
						fw.write(b, 0, n);
						// The fraction is not clamped. For example, 16384 of 65536 bytes gives
						// 0.25, while a known size of 0 gives Infinity.
						m_progress = ((float)totalReadCount / m_knownFileSize);	
					}
				}
				finally
				{
					conn.disconnect();
					fw.close();
				}
				conn.disconnect();
				
				// Success needs an exact byte-count match and a case-insensitive MD5 match. A size
				// mismatch leaves m_errorMessage empty.
				if (m_knownFileSize == totalReadCount)
				{
					LOG("read file success");
					m_md5 = GetMD5(m_destinationFileName);
					LOG("calculated md5 : " + m_md5);
					LOG("known md5 : " + m_knownMD5);					
					if (m_md5.equalsIgnoreCase(m_knownMD5)) 
					{
						m_isSucceeded = true;
					} 
					else 
					{
						m_isSucceeded = false;
						m_errorMessage = "MD5 is not match";
						LOG("MD5 is not match");
					}
				} 
				else 
				{
					m_isSucceeded = false;
					LOG("file size is mismatch : known : " + m_knownFileSize + ",local = " + totalReadCount);
					LOG("read file failed");
				}
				
				// m_done is written after the verdict, and because it is volatile, a poller that
				// first sees it true also sees m_isSucceeded.
				m_done = true;
				
			} catch (IOException e) {
				Log.i("alienDigging", "io exception caught : " + e.toString());
				m_errorMessage = e.toString();
				m_done = true;
			}
		}
	}
	
	/**
	 * Only the newest downloader is kept here; starting another replaces the reference while the
	 * earlier thread keeps running.
	 */
	public FileDownloadThread m_activeFileDownloader = null;
	public boolean GetFileFromHTTP(String url, long knownFileSize, String outFileName, String knownMD5)
	{
		FileDownloadThread downloadThread = new FileDownloadThread();
		downloadThread.m_url = url;
		downloadThread.m_destinationFileName = outFileName;
		downloadThread.m_knownFileSize = knownFileSize;
		downloadThread.m_knownMD5 = knownMD5;
		downloadThread.start();
		m_activeFileDownloader = downloadThread;

		// This always returns true, so the real outcome has to be polled afterwards.
		return true;
	}
	
	public boolean IsFileDownloadActive() 
	{
		// Returns false both before any download has started and after the current one has
		// finished.
		return m_activeFileDownloader != null && !m_activeFileDownloader.m_done;
	}
	public boolean IsFileDownloadSuccess()
	{
		return m_activeFileDownloader == null ? false : m_activeFileDownloader.m_isSucceeded;
	}
	public float GetFileDownloadProgress() 
	{
		return m_activeFileDownloader == null ? 0 : m_activeFileDownloader.m_progress;
	}
}
