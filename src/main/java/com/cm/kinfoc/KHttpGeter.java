/*
 * Implements IHttpSender for HTTP GET, but send always throws UnsupportedOperationException, so
 * nothing can be delivered through the interface method. The inner HttpGetConnectionThread holds
 * the GET logic. It turns a KHttpData's string data and table name into a query string, issues the
 * request, and calls back onSuccess or onFail on its listener.
 */
package com.cm.kinfoc;

import android.text.TextUtils;

import com.cm.kinfoc.base.StringEncodeUtil;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class KHttpGeter implements IHttpSender
{

    /**
     * A pool of one core thread and at most five threads, with idle extra threads kept for 60000
     * ms and an unbounded task queue.
     */
    private ThreadPoolExecutor mThreadPool = new ThreadPoolExecutor(1, 5, 60000, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());

    @Override
    public void send(KHttpData data, String url, OnResultListener onResult)
    {
        throw new UnsupportedOperationException("Unsupport method of get for report"); 
    }
    
    private class HttpGetConnectionThread extends Thread
    {
        private final String mUrl;
        private final KHttpData mData;
        private final OnResultListener mOnResult;
        private HttpGetConnectionThread(KHttpData data, String url, OnResultListener onResult)
        {
            mUrl = url;
            mData = data;
            mOnResult = onResult;
        }
        @Override
        public void run()
        {
            // Empty data or an empty table name ends the run with no callback, so the listener
            // hears neither success nor failure.
            if(TextUtils.isEmpty(mData.getStringData()) || TextUtils.isEmpty(mData.getTableName()))
            {
                return;
            }
            // Stays 0 when execute throws, so any exception, like any status other than 200, leads
            // to onFail.
            int statusCode = 0;
            HttpParams httpParameters = new BasicHttpParams();  
            HttpConnectionParams.setConnectionTimeout(httpParameters, 60 * 1000); 
            
            HttpClient httpclient = new DefaultHttpClient(httpParameters);
            // With string data a=1 and table t this gives a=1&tbname=t, which is passed through
            // StringEncodeUtil.URLEncodeParam and then appended to mUrl after a question mark.
            String urlData = mData.getStringData() + "&tbname=" + mData.getTableName();
            String encodedUrlData = StringEncodeUtil.URLEncodeParam(urlData);
            String httpUrl = mUrl + "?" + encodedUrlData; 
            HttpGet httpget = new HttpGet(httpUrl);
            try
            {
                HttpResponse response = httpclient.execute(httpget);
                statusCode = response.getStatusLine().getStatusCode();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            catch(Error e)
            {
                e.printStackTrace();
            }
            if(statusCode == HttpStatus.SC_OK)
            {
                // Success always reports 0 as the time.
                mOnResult.onSuccess(0, mData);
            }
            else
            {
                mOnResult.onFail(mData);
            }
        }
    }


}
