/*
 * Describes one item of report data for HTTP sending: its table name, cache time, server priority,
 * force flag, and payload as bytes or string.
 */
package com.cm.kinfoc;

public interface IHttpData
{
    String getTableName();

    void setTableName(String tableName);

    long getCacheTime();

    void setCacheTime(long cacheTime);

    int getServerPriority();

    void setServerPriority(int priority);

    byte[] getData();

    void setData(byte[] newData);

    void setData(String strData);

    String getStringData();

    boolean isForce();

    void setForce(boolean force);
}
