/*
 * Zips and posts pending crash logs, minidumps and ANR dumps, one zip per kind, through a single
 * shared instance. startUploadDumpFiles uses the mUploading flag under mSyncObj to stop runs from
 * overlapping. It needs an active network that is Wi-Fi, then does all file and network work on a
 * background thread. A stored count and timestamp throttle how often uploads happen. doUploading
 * builds a zip next to the dumps and posts it through UploadFile, and deletes the source files
 * only when the server accepts it.
 */
package com.alterel.util;

import com.alterel.configmanager.ServiceConfigManager;
import com.conflit.check.ConflictCommons;
import com.ixvatra.security.Env;
import com.ixvatra.security.MoSecurityApplication;
import com.ixvatra.security.MyCrashHandler;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DumpUploader 
{
	private static DumpUploader smDumpUploader = null;
    /**
     * The three endpoints are read once, at class initialisation, and stay fixed after that.
     */
    private static final String POST_CRASH_LOG_URL = ConflictCommons.getPostCrashLogUrl();
    private static final String POST_MINI_DUMP_URL = ConflictCommons.getPostMiniDumpUrl();
    private static final String POST_ANR_DUMP_URL = ConflictCommons.getPostANRDumpUrl();
    
	/**
	 * True while a run is scheduled or in progress. It is only read or written while holding
	 * mSyncObj, so a second caller returns at once instead of starting a parallel upload.
	 */
	private Boolean mUploading = false;
	private Object mSyncObj = new Object();
	
	private DumpUploader()
	{
		super();
	}
	
	public static synchronized DumpUploader getInstance()
	{
		if(smDumpUploader==null)
			smDumpUploader = new DumpUploader();
		return smDumpUploader;
	}
	
	/**
	 * The flag is set before the network checks. If no thread is started, the block at the end
	 * clears it; otherwise the thread's finally clears it. Every path therefore resets it.
	 */
	public void startUploadDumpFiles()
	{
		synchronized (mSyncObj) 
		{			
			if(mUploading)
				return;
			mUploading = true;
		}
		boolean started = false;
		if(Commons.isNetworkActive(MoSecurityApplication.getInstance()))
		{
			if(Commons.isWiFiActive(MoSecurityApplication.getInstance()))
			{
				new Thread()
				{
		    		@Override
		    		public void run() 
		    		{
		    			try
		    			{
			    			File[] fs = MyCrashHandler.getInstance().getCrashLogs(MyCrashHandler.getInstance().getLogPath(), "crash_");
			    			File[] mdfs = MyCrashHandler.getInstance().getCrashLogs(MyCrashHandler.getMiniDumpPath(), "md_");
			    			
			    			File[] anrfs = MyCrashHandler.getInstance().getCrashLogs(MyCrashHandler.getANRPath(), "anr_");
			    			
			    			// When none of the three folders has anything to send, the run ends
			    			// here; the finally block still clears mUploading.
			    			if( ((fs==null)||(fs.length==0)) && ((mdfs==null) || (mdfs.length==0))
			    					&& ((anrfs==null) || (anrfs.length==0)))
				    			return;
			    			
			    			int count = ServiceConfigManager.getInstanse(MoSecurityApplication.getInstance()).getLastBugFeedCount();
			    			long prev_time = ServiceConfigManager.getInstanse(MoSecurityApplication.getInstance()).getLastBugFeedTime();
			    			long now_time = System.currentTimeMillis();
			    			boolean can_feed=false;

			    			// Below three uploads, one is allowed every 30 minutes and the count
			    			// goes up by one. At three or more, nothing is sent until 24 hours
			    			// after the last upload, when the count drops to 0. Example: count 2
			    			// and a last upload 40 minutes ago gives count 3 and an upload. A run
			    			// 10 minutes later is refused. One 25 hours later resets the count to
			    			// 0 and uploads.
			    			if(count>=3)//fed 3 times or more
			    			{
			    				if((now_time-prev_time)>=1000*60*60*24)//more than 24hours, reset count
			    				{//reset count
			    					ServiceConfigManager.getInstanse(MoSecurityApplication.getInstance()).setLastBugFeedCount(0);
			    					can_feed = true;
			    				}
			    				else
			    					can_feed = false;
			    			}
			    			else//fed fewer than 3 times
			    			{
			    				if((now_time-prev_time)>=1000*60*30)//more than 30mins since last feed
			    				{
			    					ServiceConfigManager.getInstanse(MoSecurityApplication.getInstance()).setLastBugFeedCount(count+1);
			    					can_feed = true;
			    				}
			    				else
			    					can_feed = false;
			    			}

			    			if(can_feed)
			    			{
			    				// The time is saved before uploading, so a failed upload still
			    				// counts toward the throttle.
			    				ServiceConfigManager.getInstanse(MoSecurityApplication.getInstance()).setLastBugFeedTime(now_time);
			    				if(fs!=null && fs.length!=0)
			    					doUploading(fs, MyCrashHandler.getInstance().getLogPath(), POST_CRASH_LOG_URL);
			    				if(mdfs != null && mdfs.length != 0)
			    					doUploading(mdfs, MyCrashHandler.getMiniDumpPath(), POST_MINI_DUMP_URL);
			    				if(anrfs != null && anrfs.length != 0)
			    					doUploading(anrfs, MyCrashHandler.getANRPath(), POST_ANR_DUMP_URL);
			    			}
		    			}
		    			catch (Exception e) 
		    			{}
		    			finally
		    			{
		    				synchronized (mSyncObj) 
		    				{
		    					mUploading = false;
		    				}
		    			}
		    		}
				}.start();
				started = true;
			}
		}
		if(!started)
		{
			synchronized (mSyncObj) 
			{
				mUploading = false;
			}
		}
	}
	
	/**
	 * The zip is crash.zip inside dumpPath. Any old zip there is deleted first, and the new one is
	 * deleted afterwards whether or not the upload worked. The source files are removed only when
	 * UploadFile reports success.
	 */
	private void doUploading(File[] fs, String dumpPath, String sentUrl)
	{
		if((fs==null)||(fs.length==0))
			return;
		String zipFile = getZipFilePath(dumpPath);
		if(zipFile == null)
			return;
		File zf = new File(zipFile);
		zf.delete();
		if(ZipHelper.CreateZipFiles(fs, zf))
		{
			SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss");
			String s = df.format(new Date());
			int versionCode = Env.getVersionCode(MoSecurityApplication.getInstance());
			// The name is a fixed prefix, the version code between triple underscores, then the
			// local yyyyMMdd_HHmmss timestamp and .zip.
			String filename = "mobileduba___" + versionCode + "___" + s + ".zip";
			if(UploadFile.UploadFile(filename, sentUrl, zf))
			{//delete prepared crashes if uploading success
				MyCrashHandler.getInstance().clearCrashLogs(true, fs);
			}
		}
		zf.delete();		
	}
	
	/**
	 * A null dumpPath gives null, which makes doUploading stop. Otherwise crash.zip is appended
	 * after Commons.addSlash.
	 */
	private String getZipFilePath(String dumpPath)
	{
		String zipFilePath = dumpPath;
		if(zipFilePath!=null)
			zipFilePath = Commons.addSlash(zipFilePath) + "crash.zip";
		return zipFilePath;
	}
}
