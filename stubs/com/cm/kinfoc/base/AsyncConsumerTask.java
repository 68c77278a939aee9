/*
 * Stands in for the reporting SDK's producer/consumer helper (not available): products queue up and
 * one worker thread hands them to the callback in order.
 */
package com.cm.kinfoc.base;

import java.util.LinkedList;

public class AsyncConsumerTask<T> {

    public interface ConsumerCallback<T> {
        void consumeProduct(T product);
    }

    public static class Builder<T> {
        private int mWaitTime = 0;
        private ConsumerCallback<T> mCallback = null;

        public Builder<T> mWaitTime(int waitTime) {
            mWaitTime = waitTime;
            return this;
        }

        public Builder<T> mCallback(ConsumerCallback<T> callback) {
            mCallback = callback;
            return this;
        }

        public AsyncConsumerTask<T> build() {
            return new AsyncConsumerTask<T>(mWaitTime, mCallback);
        }
    }

    private final int mWaitTime;
    private final ConsumerCallback<T> mCallback;
    private final LinkedList<T> mProducts = new LinkedList<T>();
    private Thread mWorker = null;

    private AsyncConsumerTask(int waitTime, ConsumerCallback<T> callback) {
        mWaitTime = waitTime;
        mCallback = callback;
    }

    /**
     * Queues the product; the worker is started when none runs. An idle worker waits mWaitTime ms
     * for more before it ends.
     */
    public void addProduct(T product) {
        synchronized (mProducts) {
            mProducts.addLast(product);
            if (mWorker == null) {
                mWorker = new Thread("AsyncConsumerTask") {
                    @Override
                    public void run() {
                        consume();
                    }
                };
                mWorker.start();
            } else {
                mProducts.notify();
            }
        }
    }

    private void consume() {
        while (true) {
            T product;
            synchronized (mProducts) {
                if (mProducts.isEmpty()) {
                    try {
                        mProducts.wait(Math.max(mWaitTime, 1));
                    } catch (InterruptedException e) {
                    }
                }
                if (mProducts.isEmpty()) {
                    mWorker = null;
                    return;
                }
                product = mProducts.removeFirst();
            }
            try {
                if (mCallback != null)
                    mCallback.consumeProduct(product);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }
}
