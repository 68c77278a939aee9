package com.cm.kinfoc;

/**
 * interface to report infoc data items
 */
public interface IRData
{
    /**
     * if itemType is urgent or activity. send it immediately
     * if itemType is normal, cache it and send it later
     * if itemType is service, cache it to service queue and send it later
     * @param infocClient
     * @param infocDataItem
     */
    void reportData(KInfocClient infocClient, InfocDataItemBase infocDataItem);

    /**
     * Reporting decides by itemType: urgent and activity items are sent at once, normal and
     * service items are cached. New items start as UNKNOWN.
     */
    public class InfocDataItemBase
    {
        public final static int INFOC_DATA_ITEM_TYPE_UNKNOWN = 0;
        public final static int INFOC_DATA_ITEM_TYPE_NORMAL = 1;
        public final static int INFOC_DATA_ITEM_TYPE_ACTIVITY = 2;
        public final static int INFOC_DATA_ITEM_TYPE_SERVICE = 3;
        public final static int INFOC_DATA_ITEM_TYPE_URGENT = 4;

        public int itemType = INFOC_DATA_ITEM_TYPE_UNKNOWN;
        public Object dataItemObj = null;
    };
}
