package com.alterel.util;

import android.content.Context;
import android.text.TextUtils;

import com.conflit.check.ConflictCommons;
import com.ixvatra.security.MoSecurityApplication;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UploadFile {
	static String msModelName = null;
	/**
	 * Computed on the first call and cached after that. The tag is fm, unless the package name
	 * contains .hd (fmhd) or, failing that, .pro (fmpro). Example: a package ending in .pro.hd
	 * gives fmhd, because .hd is checked first.
	 */
	final static String getModel()
	{
		if(TextUtils.isEmpty(msModelName))
		{
			msModelName = "fm";
	        Context ctx = MoSecurityApplication.getInstance().getApplicationContext();
	        String pkg = ctx.getPackageName();

	        if(!TextUtils.isEmpty(pkg))
	        {	        
		        if(pkg.contains(".hd"))
		        	msModelName = "fmhd";
		        else if(pkg.contains(".pro"))
		        	msModelName = "fmpro";
	        }
		}
		
		return msModelName;
	}
	
	
	/**
	 * Returns true only when the first response line, trimmed, is exactly 0. Any other reply, an
	 * empty body, a timeout (10000 ms each for connect and read) or any exception gives false. The
	 * connection address comes from ConflictCommons.getServiceUrl(post_url).
	 */
	public static boolean UploadFile(String remotefilename, String post_url, File post_file)
	{
        boolean result = false;
        try
        {
            byte[] buff = new byte[1024];
            
            int SOCKET_TIMEOUT = 10000;
            String lineEnd = "\r\n";
            String twoHyphens = "--";
            String boundary = "7d51e5840296";
            URL serverURL = new URL(ConflictCommons.getServiceUrl(post_url));       
            HttpURLConnection httpconn = (HttpURLConnection) serverURL.openConnection();
            httpconn.setConnectTimeout(SOCKET_TIMEOUT);
            httpconn.setReadTimeout(SOCKET_TIMEOUT);
            httpconn.setDoInput(true);
            httpconn.setDoOutput(true);
            httpconn.setUseCaches(false);
            httpconn.setRequestMethod("POST");
            httpconn.setRequestProperty("Connection", "Keep-Alive");
            httpconn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            httpconn.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1; .NET CLR 1.1.4322;");

            DataOutputStream dos = new DataOutputStream( httpconn.getOutputStream() );
            // The body is, in order: the boundary line, the disposition header with
            // remotefilename, the model line, a blank line, the raw file bytes, a line end, and
            // the closing boundary with two trailing hyphens. This boundary value must match the
            // one in the Content-Type header set above.
            dos.writeBytes(twoHyphens + boundary + lineEnd);
            dos.writeBytes("Content-Disposition: form-data; name=\"filename\"; filename=\"" + remotefilename + "\"" + lineEnd);
            dos.writeBytes("model=\"" + getModel() + "\"" + lineEnd);
            dos.writeBytes(lineEnd);
            
	          
            dos.flush();
            FileInputStream fileIn = new FileInputStream(post_file);
            int count = 0;
            try
            {
                while( true )
                {
                    // Copies in chunks of up to 1024 bytes. A read of 0 or -1 ends the loop, and
                    // the file stream is closed even if a write fails.
                    count = fileIn.read(buff, 0, 1024);
                    if( count <= 0 )
                        break;
                    dos.write(buff, 0, count);
                }
            }
            finally
            {
                fileIn.close();
            }
            
            dos.writeBytes(lineEnd);
            dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
            dos.flush();          
            dos.close();

            // Getting the input stream waits for the response. A status of 400 or above makes it
            // throw, which lands in the catch and yields false.
            DataInputStream dis = new DataInputStream( httpconn.getInputStream() );
            String s = dis.readLine();
            if( s != null )
            {                   
                s = s.trim();
                if(s.equals("0"))
                	result = true;
            }
            dis.close();
            
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return result;
	}
}
