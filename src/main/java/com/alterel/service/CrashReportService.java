/*
 * Sends one HTTP request to a crash-report address, off the caller's thread. The static
 * start_Report puts the given path into an intent and starts this service from the application
 * context. onHandleIntent checks the action and a non-empty extra, then runs reportCrash on a new
 * thread. ConflictCommons.getServiceUrl turns the passed value into the final URL before
 * connecting; the request uses HttpURLConnection's default GET method.
 */
package com.alterel.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.conflit.check.ConflictCommons;
import com.ixvatra.security.MoSecurityApplication;

import java.net.HttpURLConnection;
import java.net.URL;

public class CrashReportService extends IntentService
{
	public static final String ACTION_REPORT_CRASH = "com.alterel.crash.report";
	public static final String EXTRA_URL = "extra_url";
	public CrashReportService()
	{	
		super("CrashReportService");
        Log.d("crash", "init");
	}


	/**
	 * Runs on the IntentService worker thread. An intent with another action, or with a null or
	 * empty extra, is dropped and no request is made. The work goes to a new thread, so this
	 * method returns before the request finishes.
	 */
	protected void onHandleIntent(Intent intent) 
	{
		Log.d("crash", "onHandleIntent");
		if(ACTION_REPORT_CRASH.equals(intent.getAction()))
		{
			String url = intent.getStringExtra(EXTRA_URL);
			if(!TextUtils.isEmpty(url))
			{
				new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						reportCrash(url);
					}
				}).start();				
			}
		}
    }
    
    
    /**
     * Reading the response code is the call that sends the request. Connect and read each time out
     * after 30000 ms. Any exception, including a malformed URL, is printed and swallowed, and
     * finally releases the connection whether or not the request succeeded.
     */
    private void reportCrash(String strUrl)
    {
    	Log.d("crash", "report " + strUrl);
    	HttpURLConnection httpconn = null;
        int SOCKET_TIMEOUT = 30000;
        try 
        {
            URL url = new URL(ConflictCommons.getServiceUrl(strUrl));
            httpconn =  (HttpURLConnection)url.openConnection();
            httpconn.setConnectTimeout(SOCKET_TIMEOUT);
            httpconn.setReadTimeout(SOCKET_TIMEOUT);            
	        if (httpconn != null) 
	        {
		        if (httpconn != null) 
		        {
		            int nHTTPCode = httpconn.getResponseCode();
			        switch (nHTTPCode) 
			       	{
			        	case HttpURLConnection.HTTP_OK:
			        }
		        }
	        }
        } 
        catch (Exception e) 
        {
            e.printStackTrace();
        }
        finally
        {
        	if(httpconn != null)
        		httpconn.disconnect();
        }	
    }
    
    
    /**
     * Can be called from any thread. strLogPath becomes the EXTRA_URL value that onHandleIntent
     * checks.
     */
    public static void start_Report(String strLogPath)
    {
    	Log.d("crash", "start_report");
    	Context ctx = MoSecurityApplication.getInstance();
    	Intent intent = new Intent();
    	intent.setClass(ctx, CrashReportService.class);
        intent.setAction(ACTION_REPORT_CRASH);
        intent.putExtra(EXTRA_URL, strLogPath);
        ctx.startService(intent);
    }	
}
