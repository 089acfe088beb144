package com.garnetor.wasp.client;

import org.garnetor.webservice.client.AsyncReceipt;

/**
 * Waits for the first of several asynchronous calls to finish.
 */
public class AsyncReceiptHelper {

    private static final long POLL = 10;

    /**
     * The index of a finished receipt, or -1 when none finishes within the timeout (ms).
     */
    public static int select(AsyncReceipt[] receipts, long timeout) throws InterruptedException {
        long end = System.currentTimeMillis() + timeout;
        while (true) {
            for (int i = 0; i < receipts.length; i++) {
                if (receipts[i].isFinished()) {
                    return i;
                }
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return -1;
            }
            Thread.sleep(Math.min(left, POLL));
        }
    }
}
