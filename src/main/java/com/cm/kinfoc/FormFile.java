/*
 * Pairs a local file with the form field name it is sent under, and reads the file's whole
 * contents into memory on request. getFileName and getData both dereference mFile, so setFile must
 * be called before either of them.
 */
package com.cm.kinfoc;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * 表单文件数据封装类
 * @hide
 */
public class FormFile
{
    private File mFile;
    private String mFormName;
    
    public File getFile()
    {
        return mFile;
    }

    public void setFile(File file)
    {
        this.mFile = file;
    }
   
    public String getFormName()
    {
        return mFormName;
    }

    public void setFormName(String formName)
    {
        this.mFormName = formName;
    }

    public String getFileName()
    {
        return mFile.getName();
    }

    public byte[] getData()
    {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        FileInputStream inStream = null;
        try
        {
            inStream = new FileInputStream(mFile);
            byte[] buffer = new byte[1024];
            int len = 0;
            // Copies in chunks of up to 1024 bytes until read returns -1; a 3000-byte file
            // typically takes reads of 1024, 1024 and 952 bytes.
            while ((len = inStream.read(buffer, 0, 1024)) != -1)
            {
                outStream.write(buffer, 0, len);
            }
            return outStream.toByteArray();
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            // The stream is closed whether the copy finished or failed, and a failing close is
            // only printed.
            if (inStream != null)
            {
                try
                {
                    inStream.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        // Reached only after an open or read failure has been printed, so callers must be ready
        // for null instead of data.
        return null;
    }
}
