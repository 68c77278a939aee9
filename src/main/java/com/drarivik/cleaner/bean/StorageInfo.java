/*
 * Holds a total and a free size, both zeroed by reset().
 */
package com.drarivik.cleaner.bean;

/**
 *  数据
 */
public class StorageInfo {

    public long allSize = 0;
    public long freeSize = 0;


    public void reset() {
        allSize = 0;
        freeSize = 0;
    }

}
