/*
 * Stands in for the reporting SDK's payload class (not available): a plain IHttpData.
 */
package com.cm.kinfoc;

public class KHttpData implements IHttpData {
    private String mTableName = null;
    private long mCacheTime = 0;
    private int mServerPriority = 0;
    private byte[] mData = null;
    private boolean mForce = false;

    public String getTableName() {
        return mTableName;
    }

    public void setTableName(String tableName) {
        mTableName = tableName;
    }

    public long getCacheTime() {
        return mCacheTime;
    }

    public void setCacheTime(long cacheTime) {
        mCacheTime = cacheTime;
    }

    public int getServerPriority() {
        return mServerPriority;
    }

    public void setServerPriority(int priority) {
        mServerPriority = priority;
    }

    public byte[] getData() {
        return mData;
    }

    public void setData(byte[] newData) {
        mData = newData;
    }

    public void setData(String strData) {
        mData = strData == null ? null : strData.getBytes();
    }

    public String getStringData() {
        return mData == null ? null : new String(mData);
    }

    public boolean isForce() {
        return mForce;
    }

    public void setForce(boolean force) {
        mForce = force;
    }
}
