/*
 * Downloads and installs game resource files for an Android activity. InstallGameResources fetches
 * a version JSON, compares its dot-separated version parts with the app's, then fetches a file
 * list and passes it to Download. Download walks that list, keeps local files whose MD5 matches,
 * downloads the rest through PingPongHttpDownload and unzips any zip archives into a content root
 * on external storage. Progress appears in a full-screen custom view that is created, updated,
 * rebuilt and removed by Runnables posted to the supplied Handler, while the download loop blocks
 * the calling thread and polls. The public m_refreshProgressSignal flag is polled in the download
 * and unzip loops and, when set, asks for that view to be rebuilt.
 */
package com.tencent.tmgp.pingpong;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PingPongResourceDownloader {
	
	
	public PingPongResourceDownloader(){
	}
	
	/**
	 * Created on first use by InstallGameResources or GetStringFromHTTP, whichever runs first, and
	 * then shared by both.
	 */
	private PingPongHttpDownload ppHttpDownloader;
	private Activity m_activity;
	private String m_srcUrl;
	private String m_contentRoot;
	private String m_installDir;
	private String m_binVersion;
	private String m_version;
	private String m_graphicsType;
	private String m_gameResourceURL;
	public String m_apkURL;
	/**
	 * Set to "updateRequired" or "updateRecommended" when InstallGameResources stops on a version
	 * mismatch; no other path writes it.
	 */
	public String m_errorCode = "";
	private String m_filelistJsonTxt;
	private JSONObject m_filesJson;
	private String m_zippedDir;
	private String m_cookedDir;
	private Handler m_handler;
	
	/**
	 * Polled while a file downloads and while zip data is written; when true, RemakeProgress
	 * rebuilds the view and the flag is cleared.
	 */
	public boolean m_refreshProgressSignal = false;
	/**
	 * Set as soon as any file has to be downloaded; while true, InstallGameResources leaves the
	 * progress view on screen.
	 */
	public boolean m_needShaderCompile = false;
	
	
	/**
	 * Creates any missing parent directories too; the mkdirs result is ignored, so a failure only
	 * shows up later when a file is opened.
	 */
	static public void SafeMkDir( String dir){
		File path = new File(dir);
		if (!path.exists()) {
			path.mkdirs();
		}
	}
	
	static public void LOG( String msg)
	{
	}
	
	protected void LOG2( String msg)
	{
	}
	
	/**
	 * Returns the text after the last dot, e.g. "pack.ZIP" gives "ZIP"; with no dot, lastIndexOf
	 * is -1 and the whole name comes back.
	 */
	static public String getFileExt(String fileName)
	{
		return fileName.substring(fileName.lastIndexOf(".")+1, fileName.length());
	}
	
	/**
	 * Walks m_filesJson, where "count" says how many rows to read and each row of "files" is
	 * [name, size, md5]. Zip files go to m_zippedDir and are extracted into the content root;
	 * other files go straight to m_installDir. Returns false on an unzip failure, on a fourth
	 * consecutive failed download of one file, or on any exception, and true once every row is
	 * handled.
	 */
	private boolean Download(){
		
		boolean rv = false;
		
		try{
			
			JSONArray files = m_filesJson.getJSONArray( "files");
			// The loop trusts count rather than the array length; a count larger than the array
			// makes getJSONArray throw, which ends in the JSONException catch and returns false.
			int count = m_filesJson.getInt( "count");
			
			LOG( "file count : " + count);
			LOG( "files : " + files.toString());
			
			// Counts consecutive failures of the current file; it is reset only after a successful
			// download.
			int retryCount = 0;
			for ( int index = 0 ; index < count ; index++){
				JSONArray oneLine = files.getJSONArray( index);

				String filename = oneLine.getString( 0);

				long fileSize = oneLine.getLong( 1);
				String md5 = oneLine.getString( 2);

				String srcFilename = m_srcUrl + "/" + filename;
				String destFilename;
				boolean success = false;

				String extension = getFileExt( filename);
				boolean isZipFile = extension.toLowerCase().equals( "zip");

				if ( isZipFile){
					destFilename = m_zippedDir + "/" + filename;
					SafeMkDir( m_zippedDir);
				}else{
					destFilename = m_installDir + "/" + filename;
					SafeMkDir( m_installDir);
				}

				// Reusing a local file needs the same path and a matching MD5; the size from the
				// list is not compared here.
				boolean localFileExist = CheckLocalFile( destFilename, fileSize, md5);

				if ( localFileExist){
					success = true;
				}

				if ( success){
					// use local file
					if ( isZipFile){
						
						// An archive already on disk is re-extracted only when some extracted
						// entry is missing, unreadable or differs in size.
						if ( VerifyZipEntry( destFilename)){
							
						}else{
							rv = UnzipSingleFile( destFilename);
							if ( rv == false)
							{
								return false;
							}
						}
					}
				}else{
					// DOWNLOAD new file
					
					ppHttpDownloader.GetFileFromHTTP( srcFilename, fileSize, destFilename, md5);
					
					m_needShaderCompile = true;
					
					LOG( "from : " + srcFilename);
					LOG( "to : " + destFilename);
					// The label shows the 1-based position, e.g. the third of ten files reads
					// "(3/10)".
					SetProgressText( m_activity.getString( R.string.UpdateDownload) + "  ("  + (index+1) + "/" + count + ")", m_activity.getString( R.string.DownloadMsg));
					// Polls every 100 ms until the transfer ends, pushing the downloader's
					// progress to the view with splash drawing on and rebuilding the view first if
					// the refresh flag was raised.
					while ( ppHttpDownloader.IsFileDownloadActive()){
						
						try {
							Thread.sleep( 100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						
						if ( m_refreshProgressSignal){
							LOG( "m_refreshProgressSignal raised");
							
							RemakeProgress();
							
							m_refreshProgressSignal = false;
						}
						
						UpdateUnzipProgress( ppHttpDownloader.GetFileDownloadProgress(), true);
					}
					
					success = ppHttpDownloader.IsFileDownloadSuccess();
					LOG( "download ok ? " + success);
					
					if ( success){
						retryCount = 0;
						if ( isZipFile){
							rv = UnzipSingleFile( destFilename);
							if ( rv == false)
							{
								return false;
							}
						}
					}else{
						
						// Waits a second before deleting the partial file and retrying.
						try {
							Thread.sleep( 1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						
						LOG( "downloaded failed. delete it and retry");
						try{
							File badFile = new File( destFilename);
							badFile.delete();
						}catch( Exception e){
							LOG( "exception caught @ badFile.delete() : " + e.toString());
						}
						// retry the same file, three times at most
						if ( ++retryCount > 3){
							return false;
						}
						// Undoes the loop's index++ so the same row runs again.
						index--;
					}
				}
			}
			
			rv = true;
		}
		catch( JSONException e){
			LOG( "JSONException caught  : " + e.toString());
			rv = false;
		}
		
		catch( Exception e){
			LOG( "error at Download() : " + e.toString());
			rv = false;
		}
		
		return rv;
	}
	
	/**
	 * Extracts every entry of zipName into m_contentRoot, keeping each entry's relative path,
	 * through a 1 MiB buffer. An entry whose canonical path does not start with the canonical root
	 * plus a separator raises an IOException, and the method returns false. Directory entries use
	 * mkdir, which creates only the last level, and file entries overwrite existing files. A close
	 * failure on either input stream also turns the result to false.
	 */
	private boolean UnzipSingleFile( String zipName){
		byte []InstallBuffer  = new byte[1024*1024];
		LOG(  "unzipping : " + zipName);
		
		boolean rv;
		InputStream DeployIn = null;
		ZipInputStream zin = null;
		OutputStream out = null;
		try {
			File zipFile = new File( zipName);
			String targetDir = m_contentRoot;
			
			SafeMkDir( targetDir + "/PYGame/" + m_graphicsType);
			
			DeployIn = new FileInputStream( zipFile);
			zin = new ZipInputStream( DeployIn);
			
			// The trailing separator makes a sibling path such as "<root>2/x" fail the prefix
			// test.
			String rootPath = new File( targetDir).getCanonicalPath() + File.separator;
		
			while ( true){
				ZipEntry ze = zin.getNextEntry();
				
				if ( ze == null){
					break;
				}
				File file  = new File( targetDir + "/" + ze.getName());
				if ( !file.getCanonicalPath().startsWith( rootPath)){
					throw new IOException( "entry outside the content root : " + ze.getName());
				}
				
				LOG( "extracting : " + ze.getName());
				
				
				if(ze.isDirectory()) 
				{

					if ( !file.isDirectory()){
						file.mkdir();
					}
				}
				else
				{
					// out is reassigned for each entry, so the close after the loop only matters
					// for a stream left open by an exception.
					out = new FileOutputStream( file.getPath());
					
					while (true) 
					{
						int reads = zin.read( InstallBuffer);
						if ( reads == -1){
							break;
						}

						out.write( InstallBuffer, 0, reads);

						// Checked after each buffer write, so a large entry can trigger a view
						// rebuild partway through extraction.
						if ( m_refreshProgressSignal) {

							
							RemakeProgress();

							m_refreshProgressSignal = false;
						} 
					}

					zin.closeEntry();
					out.flush();
					out.close();
				}
			}
			rv = true;
		}
		catch (FileNotFoundException e) {
			e.printStackTrace();
			rv = false;
		} catch (IOException e) {
			e.printStackTrace();
			rv = false;
		}
		
		if ( DeployIn != null){
			try {
				DeployIn.close();
			} catch (IOException e) {
				LOG( "cannot close DeployIn");
				e.printStackTrace();
				rv = false;
			}
		}

		if ( zin != null){
			try {
				zin.close();
			} catch (IOException e) {
				LOG( "cannot close zin");
				e.printStackTrace();
				rv = false;
			}
		}

		if ( out != null){
			try {
				out.close();
			} catch (IOException e) {
				LOG( "cannot close out");
			}
		}
		
		return rv;
		
	}
	
	/**
	 * Reads the archive's entry list without extracting it and checks that each file entry exists,
	 * readable, under m_contentRoot with the length recorded in the zip. Stops at the first
	 * unreadable or mismatched file and returns false; an archive with no file entries gives true.
	 * Any open or read error returns false at once.
	 */
	private boolean VerifyZipEntry( String zipName){
		boolean rv = true;
		InputStream DeployIn = null;
		ZipInputStream zin = null;
		
		try {
			File zipFile = new File( zipName);
			String targetDir = m_contentRoot;
			
			SafeMkDir( targetDir + "/PYGame/" + m_graphicsType);
			
			DeployIn = new FileInputStream( zipFile);
			zin = new ZipInputStream(  DeployIn);
			
			while ( true){
				ZipEntry ze = zin.getNextEntry();
				
				if ( ze == null){
					break;
				}
				File file  = new File( targetDir + "/" + ze.getName());
				
				if(!ze.isDirectory()) 
				{
					boolean canread = file.canRead();
					if ( canread == false){
						LOG( "VerifyZipEntry : " + ze.getName() + " is not readable");
						rv = false;
						break;
					}else {
						// getSize is -1 when the entry header carries no size; that never equals a
						// file length, so such an entry counts as a mismatch.
						long ze_size = ze.getSize();
						long local_size = file.length();
						
						if ( ze_size != local_size)
						{
							LOG( "VerifyZipEntry : " + ze.getName() + " , size mismatch " + ze_size + " " + local_size);
							rv = false;
							break;
						}
					}
				}
			}
		}
		catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		
		if ( DeployIn != null){
			try {
				DeployIn.close();
			} catch (IOException e) {
				LOG( "cannot close DeployIn");
				e.printStackTrace();
				rv = false;
			}
		}

		if ( zin != null){
			try {
				zin.close();
			} catch (IOException e) {
				LOG( "cannot close zin");
				e.printStackTrace();
				rv = false;
			}
		}
		
		return rv;
	}
	
	
	/**
	 * True only when filePath exists and its MD5 from PingPongHttpDownload.GetMD5 equals
	 * md5FromServer, ignoring case. If the hash step throws, the local file is deleted so the
	 * caller downloads it again.
	 */
	private boolean CheckLocalFile( String filePath, long fileSizeFromServer, String md5FromServer){
		boolean isGood = false;
		File localFile = new File( filePath);
		
		LOG( "checking local file : " + filePath);
		
		if ( localFile.exists()){
			try{
				String md5FromLocalFile = PingPongHttpDownload.GetMD5( filePath);
				
				if ( md5FromLocalFile.equalsIgnoreCase( md5FromServer)){
					LOG( "@local file is good.");
					isGood = true;
				}else{
					LOG( "local file md5 is not match");
					LOG( "[" + md5FromLocalFile + "]");
					LOG( "[" + md5FromServer + "]");
					isGood = false;
				}
			}catch( Exception e){
				e.printStackTrace();
				localFile.delete();
				isGood = false;
				LOG( "local info file is invalid. delete it.");
			}
		}else{
			LOG( "no local found for " + filePath);
		}
		return isGood;
	}
	
	
	private FullScreenProgressBar m_progressBar;
	
	/**
	 * The view is created here but attached on m_handler's thread, so it appears only once that
	 * Runnable runs; m_handler must already be set.
	 */
	public void ShowUnzipProgress()
	{
		m_progressBar = new FullScreenProgressBar(m_activity);
		
		m_handler.post( new Runnable(){
			public void run(){
				ViewGroup.LayoutParams FullScreenParams = new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.FILL_PARENT);
				m_activity.addContentView( m_progressBar, FullScreenParams);
			}
		});
	}

	
	public void UpdateUnzipProgress( float Percent, boolean Splash)
	{
		// Final copies let the anonymous Runnable capture the arguments; the null check inside
		// covers a view hidden before the post runs.
		final float FinalPercent = Percent;
		final boolean FinalSplash = Splash;
		
		m_handler.post( new Runnable(){
			public void run(){
				if ( m_progressBar != null){
					m_progressBar.SetProgress( FinalPercent, FinalSplash);
				}
			}
		});
	}
	
	/**
	 * Removes the view from its parent and drops the reference; nothing happens when no handler
	 * was ever set or no view exists.
	 */
	public void HideUnzipProgress(){
		
		if ( m_handler != null){
			m_handler.post( new Runnable(){
				public void run(){
					if ( m_progressBar != null ){
						try{
							ViewGroup VRoot = (ViewGroup) m_progressBar.getParent();
							if ( VRoot != null){
								VRoot.removeView( m_progressBar);
							}
						}catch(NullPointerException e){
							
						}
						m_progressBar = null;
					}
				}
			});
		}
	}
	
	/**
	 * Called from the worker thread: waits a second, posts a Runnable that removes the current
	 * view and adds a new one with the same two text lines, then waits another second so the
	 * rebuild can run before work resumes. The new view starts at zero progress until the next
	 * UpdateUnzipProgress. Any exception is printed and swallowed.
	 */
	public void RemakeProgress(){
		try {
			
			try {
				Thread.sleep( 1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		
			m_handler.post( new Runnable(){
				public void run(){
					String firstline = "";
					String secondline = "";
					
					if ( m_progressBar != null){
						try{
							ViewGroup VRoot = (ViewGroup) m_progressBar.getParent();
							if ( VRoot != null){
								VRoot.removeView( m_progressBar);
							}
						}catch(NullPointerException e){
							
						}
						
						firstline = m_progressBar.displayTextFirstLine;
						secondline = m_progressBar.displayTextSecondLine;
						
						m_progressBar = null;
					}
					
					m_progressBar = new FullScreenProgressBar(m_activity);
					m_progressBar.displayTextFirstLine = firstline;
					m_progressBar.displayTextSecondLine = secondline;
					ViewGroup.LayoutParams FullScreenParams = new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.FILL_PARENT,
							ViewGroup.LayoutParams.FILL_PARENT);
					m_activity.addContentView( m_progressBar, FullScreenParams);
				}
			});
			try {
				Thread.sleep( 1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes the text directly, without posting or invalidating, so it appears on the next redraw,
	 * such as the one SetProgress triggers; ignored when no view exists.
	 */
	public void SetProgressText( String firstLine, String secondLine){
		
		if ( m_progressBar != null){
			m_progressBar.displayTextFirstLine = firstLine;
			m_progressBar.displayTextSecondLine = secondLine;
		}

	}

	
	/**
	 * Full-screen view that draws a background image, a three-part progress bar and two centred
	 * text lines, laid out in an 800x480 design space scaled to the measured size. Nothing is
	 * drawn while bSplash is false.
	 */
	class FullScreenProgressBar extends View{
		public int TotalWidth;
		public int TotalHeight;
		public float Progress;
		public boolean bSplash;
		private Activity CallingActivity;
		
		public FullScreenProgressBar(Activity activity) {
			super( activity);
			
			try{
				TotalWidth = TotalHeight = 0;
				Progress = 0.0f;
				bSplash = false;
				CallingActivity = activity;

				image = BitmapFactory.decodeResource( activity.getResources(), R.drawable.download);
				
				// Slot 0 holds the background being drawn and slot 1 the next one, shifted in by
				// onDraw.
				images = new Bitmap[2];
				images[0] = LoadImage( 0);
				images[1] = LoadImage( 1);
				
				progressBarLeft = BitmapFactory.decodeResource( activity.getResources(), R.drawable.progress_bar_left);
				progressBarCenter = BitmapFactory.decodeResource( activity.getResources(), R.drawable.progress_bar_center);
				progressBarRight = BitmapFactory.decodeResource( activity.getResources(), R.drawable.progress_bar_right);
				
				startTick = System.currentTimeMillis();
				imageCursor = 0;
			}
			catch( Exception e){
				// A failed decode is only logged, so fields set after the failing call keep their
				// initial values.
				LOG( "exception @FullScreenProgressBar constructor : " + e.toString());
			}
		}
		
		public void SetProgress( float InProgress, boolean Splash)
		{
			Progress = InProgress;
			bSplash = Splash;
			
			// invalidate schedules onDraw, which also picks up any text changed since the last
			// draw.
			invalidate();
		}
		
		final private int N_images = 11;
		private Bitmap image = null;
		private Bitmap[] images = null;
		private long startTick;
		private int imageCursor =  0;
		private Bitmap progressBarLeft = null;
		private Bitmap progressBarCenter = null;
		private Bitmap progressBarRight = null;
		private final Rect dst=new Rect();
	    private final Paint mPaint = new Paint();
	    
	    public String displayTextFirstLine = "";
	    public String displayTextSecondLine = "";
		
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			// Kept for onDraw's scaling; both stay 0 until the first measure pass.
			TotalWidth = View.MeasureSpec.getSize(widthMeasureSpec);
			TotalHeight = View.MeasureSpec.getSize(heightMeasureSpec);
		}
		
		/**
		 * Maps index 0 through 10 to its drawable; any other index returns null.
		 */
		private Bitmap LoadImage( int index){
			Bitmap rv = null;
			
			if ( index == 0){
				rv = BitmapFactory.decodeResource( CallingActivity.getResources(), R.drawable.download);				
			}
			else if ( index == 1){
				rv = BitmapFactory.decodeResource( CallingActivity.getResources(), R.drawable.download1);				
			}
			else if ( index == 2){
				rv = BitmapFactory.decodeResource( CallingActivity.getResources(), R.drawable.download2);				
			}
			else if ( index == 3){
				rv = BitmapFactory.decodeResource( CallingActivity.getResources(), R.drawable.download3);				
			}
			else if ( index == 4){
				rv = BitmapFactory.decodeResource( CallingActivity.getResources(), R.drawable.download4);				
			}
			else if ( index == 5){
				rv = BitmapFactory.decodeResource( CallingActivity.getResources(), R.drawable.download5);				
			}
			else if ( index == 6){
				rv = BitmapFactory.decodeResource( CallingActivity.getResources(), R.drawable.download6);				
			}
			else if ( index == 7){
				rv = BitmapFactory.decodeResource( CallingActivity.getResources(), R.drawable.download7);				
			}
			else if ( index == 8){
				rv = BitmapFactory.decodeResource( CallingActivity.getResources(), R.drawable.download8);				
			}
			else if ( index == 9){
				rv = BitmapFactory.decodeResource( CallingActivity.getResources(), R.drawable.download9);				
			}
			else if ( index == 10){
				rv = BitmapFactory.decodeResource( CallingActivity.getResources(), R.drawable.download10);				
			}
			
			return rv;
		}

		@Override
		protected void onDraw(Canvas canvas) 
		{
			if ( bSplash)
			{
				// switch the background image every 10 seconds
				if ( (System.currentTimeMillis() - startTick) > 10000){
					startTick = System.currentTimeMillis();
					imageCursor++;
					
					// The cursor runs from 1 to 10 and then wraps back to 1, so after the first
					// switch the index-0 drawable is never loaded again.
					if ( imageCursor >= N_images){
						imageCursor = 1;
					}
					// The preloaded image moves into the drawn slot before the next one is
					// decoded.
					images[0] = images[1];
					images[1] = LoadImage( imageCursor);
				}
				
				
				// Example: a 1600x960 view gives ScaleX = ScaleY = 2 and a font size of 26 * 1.25
				// = 32.5; at Progress 0.5 the left cap spans x 238 to 258, the centre 258 to 800
				// and the right cap 800 to 820.
				float FontScaleX = TotalWidth / 1280.0f;
				
				float ScaleX = TotalWidth / 800.0f;
				float ScaleY = TotalHeight / 480.0f;
				
				dst.set( 0, 0, TotalWidth, TotalHeight);
				
				canvas.drawBitmap( images[0], null, dst, null);
				
				// Only overshoot above 1 is clamped; smaller values pass through unchanged.
				if ( Progress > 1.0f)
				{
					Progress = 1.0f;
				}
				
				//------------- PROGRESS
				mPaint.setStyle( Paint.Style.FILL);
				mPaint.setTextSize( 26.0f * FontScaleX);
				mPaint.setARGB( 255, 0xFF, 0xFF, 0xFF);
				
				RectF destRect = new RectF();
				
				destRect.top = ScaleY * 401;
				destRect.bottom = ScaleY * 411;
				destRect.left = ScaleX * 119;
				destRect.right = ScaleX * 129;
				
				canvas.drawBitmap(  progressBarLeft, null, destRect, mPaint);
				
				destRect.left = destRect.right;
				// At full progress the centre section is 542 design units long.
				destRect.right = destRect.left + 542 * Progress * ScaleX;
				
				canvas.drawBitmap(  progressBarCenter, null, destRect, mPaint);
				
				destRect.left = destRect.right;
				destRect.right = destRect.left + 10 * ScaleX;
				
				canvas.drawBitmap(  progressBarRight, null, destRect, mPaint);
				
				mPaint.setARGB( 255, 0xFF, 0xC9, 0x16);
				mPaint.setTextAlign(Paint.Align.CENTER);
				
				// Baselines sit at 450 and 472 design units, both centred on the view's width.
				canvas.drawText( displayTextFirstLine, TotalWidth / 2, (int)(450.0f * ScaleY), mPaint);
				canvas.drawText( displayTextSecondLine, TotalWidth / 2, (int)(472.0f * ScaleY), mPaint);

				super.onDraw( canvas);
			}		
		}
	}
	
	
	/**
	 * Runs the whole install on the calling thread and returns true only when the version check,
	 * the file-list fetch and Download all succeed. Returns false and sets m_errorCode when the
	 * major or minor parts differ or, unless IgnorePointVersion is set, the point part differs.
	 * The handler runs every posted view update.
	 */
	public boolean InstallGameResources( Activity activity, String packageName, String graphicsType, String VersionTxtAddress,Handler handler, String appVersionName, int appVersionCode, boolean IgnorePointVersion){
		
		boolean rv = false;
		
		try{
			rv = true;
			LOG( "InstallGameResources starts");
			
			if ( ppHttpDownloader == null){
				ppHttpDownloader = new PingPongHttpDownload();
			}
			m_activity = activity;
			m_handler = handler;
			
			String VersionTxt = ppHttpDownloader.GetStringFromHTTP( VersionTxtAddress);
			
			if ( VersionTxt == ""){
				LOG( "cannot retrieve version txt");
				return false;
			}
			
			m_version = "";
			m_binVersion = "";
			m_gameResourceURL = "";
			
			try {
				JSONObject json = new JSONObject( VersionTxt);
				
				m_version = json.getString( "Version");
				m_binVersion = json.getString( "BinVersion");
				m_gameResourceURL = json.getString( "GameResourceURL");
				m_gameResourceURL = m_gameResourceURL.trim();

				// strip a trailing slash from the url
				if ( m_gameResourceURL.substring( m_gameResourceURL.length() - 1, m_gameResourceURL.length()).equals( "/")){
					m_gameResourceURL = m_gameResourceURL.substring( 0, m_gameResourceURL.length() - 1);
				}
				
				m_apkURL = json.getString( "ApkURL");


			} catch (JSONException e) {
				e.printStackTrace();
				LOG( "cannot resolve version json");
				return false;
			}
			
			// Both names need at least three dot-separated parts; fewer make the indexing below
			// throw, and the outer catch returns false.
			String separatedAppVersionName[] = appVersionName.split("\\.");
			String separatedVersionName[] = m_version.split("\\.");

			LOG( "app version name: " + appVersionName);
			LOG( "app version code: " + appVersionCode);

			LOG( "server version code: " + m_binVersion);

			LOG( "app version len : " + separatedAppVersionName.length);
			LOG( "app version MAJOR : " + separatedAppVersionName[ 0]);
			LOG( "app version MINOR : " + separatedAppVersionName[ 1]);
			LOG( "app version POINT : " + separatedAppVersionName[ 2]);

			LOG( "server version len : " + separatedVersionName.length);
			LOG( "server version MAJOR : " + separatedVersionName[ 0]);
			LOG( "server version MINOR : " + separatedVersionName[ 1]);
			LOG( "server version POINT : " + separatedVersionName[ 2]);

			// Example: app "1.2.3" against server "1.3.0" is updateRequired; against "1.2.4" it is
			// updateRecommended unless IgnorePointVersion is set; against "1.2.3" it continues.
			if (!((separatedAppVersionName[ 0].equals( separatedVersionName[ 0])) &&
					(separatedAppVersionName[ 1].equals( separatedVersionName[ 1])))) {
				m_errorCode = "updateRequired";
				LOG( "updateRequired");

				return false;
			} else if (IgnorePointVersion || (separatedAppVersionName[ 2].equals( separatedVersionName[ 2]))) {

			} else {
				m_errorCode = "updateRecommended";
				LOG( "updateRecommended");

				return false;
			}

			m_graphicsType = graphicsType;
			m_contentRoot = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/Data/" + packageName;
			m_cookedDir = graphicsType;
			// Example: version code 42 and graphics type "etc" give <base>/42/PYGame/etc, and
			// filelist.txt is fetched from that folder.
			m_srcUrl = m_gameResourceURL + "/" + appVersionCode + "/PYGame/" + m_cookedDir;
			m_zippedDir = m_contentRoot + "/zipped";
			m_installDir = m_contentRoot + "/PYGame/" + m_graphicsType;
			
			SafeMkDir( m_zippedDir);
			
			ShowUnzipProgress();
			
			m_filelistJsonTxt = ppHttpDownloader.GetStringFromHTTP( m_srcUrl + "/filelist.txt");
			
			if ( m_filelistJsonTxt == ""){
				LOG( "cannot retrieve file list txt : " + m_filelistJsonTxt);
				LOG( "from : " + m_srcUrl + "/filelist.txt");
				rv = false;
			}else{
				m_filesJson = null;
				try {
					m_filesJson = new JSONObject( m_filelistJsonTxt);
					
					if ( Download() == false){
						rv = false;
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
					rv = false;
				}
			}
			
			// Hidden only when nothing was downloaded; otherwise the view stays attached after
			// this method returns.
			if ( m_needShaderCompile == false){
				HideUnzipProgress();
			}
		}
		catch( Exception e){
			LOG( "exception @InstallGameResources : " + e.toString());
			rv = false;
		}
		
		return rv;
	}

	/**
	 * Uses the same downloader instance as InstallGameResources, creating it if neither method has
	 * yet.
	 */
	public String GetStringFromHTTP( String url){
		LOG( "Getting text from http server");
		
		if ( ppHttpDownloader == null){
			ppHttpDownloader = new PingPongHttpDownload();
		}
		
		return ppHttpDownloader.GetStringFromHTTP( url);
	}


}
