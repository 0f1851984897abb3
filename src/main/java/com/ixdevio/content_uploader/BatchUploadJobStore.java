package com.ixdevio.content_uploader;

import android.util.SparseArray;

/**
 * Holds the jobs handed to UploadService, which gets only their numbers in its intents.
 */
public class BatchUploadJobStore {
    private static BatchUploadJobStore instance = null;

    private final SparseArray<BatchUploadJob> jobs = new SparseArray<BatchUploadJob>();
    private int lastNumber = 0;

    public static synchronized BatchUploadJobStore getInstance() {
        if (instance == null) {
            instance = new BatchUploadJobStore();
        }
        return instance;
    }

    /**
     * @return the job's number, new for every job
     */
    public synchronized int addJob(BatchUploadJob job) {
        lastNumber++;
        jobs.put(lastNumber, job);
        return lastNumber;
    }

    public synchronized BatchUploadJob get(int number) {
        return jobs.get(number);
    }
}
