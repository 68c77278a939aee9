/*
 * Fetches the body of a URL as bytes and follows 301 and 302 redirects by hand. GetHttpResult
 * creates a new instance for each call, so the redirect counter in mIterateCount is never shared
 * between requests. GetHttpResult2 opens the first connection, reload decides whether to follow
 * redirects, reloadForward walks the chain, and readHTTPBuffer collects a 200 response body. Any
 * other final status yields null.
 */
package com.cm.depends;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class AdwareHttpConnector 
{
	/**
	 * 60000 ms connect and read timeout, set on the first connection and on each redirect hop.
	 */
	private static final int SOCKET_TIMEOUT = 1000*60; 

	/**
	 * Counts the redirect hops reloadForward takes; reload sets it back to 0 at the start of each
	 * fetch.
	 */
	private int mIterateCount = 0;
	
	public static byte[] GetHttpResult(String urlquery) throws Exception 
	{
        return new AdwareHttpConnector().GetHttpResult2(urlquery);
	}
	
	/**
	 * Returns null when the final status is not 200, when the redirect chain is abandoned, or when
	 * reading the body fails. Exceptions from opening the first connection or reading its status
	 * reach the caller. Both the original and the final connection are disconnected in finally.
	 */
	private byte[] GetHttpResult2(String urlquery) throws Exception 
	{	   
		HttpURLConnection httpconn = null;
        HttpURLConnection httpFix = null;

		byte[] bufferRes = null;
    	try
    	{
	    	URL url = new URL(urlquery);
	        httpconn =  (HttpURLConnection)url.openConnection();
	        httpconn.setConnectTimeout(SOCKET_TIMEOUT);
	        httpconn.setReadTimeout(SOCKET_TIMEOUT);
	        
	        if (httpconn != null) 
	        {         
	        	 httpFix = (HttpURLConnection)reload(httpconn);
	        	 if (httpFix != null) {
	 		        int nHTTPCode = httpFix.getResponseCode();
	 		        switch (nHTTPCode) 
	 		       	{
	 		        	case HttpURLConnection.HTTP_OK:
	 		        		bufferRes = readHTTPBuffer(httpFix.getInputStream());
	 		        		break;
	 		        }
	 		        Log.e("AdwareHttpConnector", Integer.toString(nHTTPCode));
	 		    }
	        }
    	}
    	finally
    	{
    		if(httpFix != null)
    		{
    			httpFix.disconnect();
    		}
    		if(httpconn!=null)
    		{
    			httpconn.disconnect();
    		}
    	}
        
        return bufferRes;
	}
	
	/**
	 * Reading the status here sends the first request. Only 302 and 301 start the redirect walk;
	 * any other code returns the same connection unchanged.
	 */
	private URLConnection reload(URLConnection uc) throws Exception 
	{
		HttpURLConnection huc = (HttpURLConnection)uc;
		mIterateCount = 0;
		int resCode = huc.getResponseCode();
		return ((resCode == HttpURLConnection.HTTP_MOVED_TEMP) || ((resCode == HttpURLConnection.HTTP_MOVED_PERM))) ?
				reloadForward(huc):uc;
	}
	
	/**
	 * Opens the Location target. If that also redirects, the method recurses with the new
	 * connection; finally closes each previous connection. It returns null when a hop's Location
	 * equals the current URL, ignoring case, or once the counter is past 20. Any exception, such
	 * as a missing Location header, is swallowed, and whatever connection was opened so far is
	 * returned, possibly null.
	 */
	private URLConnection reloadForward(HttpURLConnection uc) 
	{
		HttpURLConnection newCon = null;
		try 
		{
			String sUrl = uc.getHeaderField("location");
			URL url =new URL(sUrl);
			newCon =  (HttpURLConnection)url.openConnection();
			newCon.setConnectTimeout(SOCKET_TIMEOUT);
			newCon.setReadTimeout(SOCKET_TIMEOUT);
			
			int resCode = newCon.getResponseCode();
			if((resCode == HttpURLConnection.HTTP_MOVED_TEMP) || 
				(resCode == HttpURLConnection.HTTP_MOVED_PERM)) 			
			{
				String sNextUrl = newCon.getHeaderField("location");
				if(sUrl.equalsIgnoreCase(sNextUrl) || (mIterateCount > 20))
					return null;
				mIterateCount++;
				return reloadForward(newCon);
			}
		} 
		catch (Exception e) {} 
		finally
		{
			if (uc != null)
				uc.disconnect();			
		}
		return newCon;
	}
    
    /**
     * Reads to the end of the stream, all in memory. On an I/O error the partial data is dropped
     * and null is returned.
     */
    private byte[] readHTTPBuffer(InputStream is) 
    {
    	try
    	{
	        ByteArrayOutputStream outs = new ByteArrayOutputStream();
	        byte[] buffer = new byte[1024];
	        int len;
	        while ((len = is.read(buffer)) != -1)
	        {
	            outs.write(buffer, 0, len);
	        }
	        return outs.toByteArray();
    	}
    	catch (Exception e) 
    	{
            e.printStackTrace();
        }
    	return null;
    }

}
