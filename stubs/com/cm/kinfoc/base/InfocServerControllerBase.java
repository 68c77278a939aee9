/*
 * Stands in for the reporting SDK's server-switch contract (not available): the app installs one
 * subclass, which answers the SDK's questions on a worker. Only the members the app uses.
 */
package com.cm.kinfoc.base;

public abstract class InfocServerControllerBase {
    private static InfocServerControllerBase sInstance = null;

    public enum CONTROLLERTYPE {
        REP_PRIVATE_DATA
    }

    public interface IResultCallback {
        void onResult(CONTROLLERTYPE type, boolean result, Object extra);
    }

    /**
     * One queued question: its kind and whom to answer.
     */
    public static class ConsumerItem {
        public int mCItemType;
        public IResultCallback mCb;

        public ConsumerItem(int type, IResultCallback cb) {
            mCItemType = type;
            mCb = cb;
        }
    }

    protected AsyncConsumerTask<ConsumerItem> mAsyncConsumer = null;

    public static void setInfocServerControllerInstance(InfocServerControllerBase instance) {
        sInstance = instance;
    }

    /**
     * The SDK's side: the controller the application installed, or null before that.
     */
    public static InfocServerControllerBase getInfocServerControllerInstance() {
        return sInstance;
    }

    /**
     * Answers through cb whether private data may be reported.
     */
    public abstract void getInfocRepPrivateDataAval(IResultCallback cb);
}
