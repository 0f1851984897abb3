/*
 * Wraps the connection's stream while the multipart body is written, so each write reports its
 * byte count to the listener as an increment since the last report, not as a running total.
 */
package com.ixdevio.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.MultipartEntity;

/**
 * A multipart body that tells its listener how many bytes went out since its last report, as it
 * is written to the connection.
 */
public class CustomMultiPartEntity extends MultipartEntity {

    public interface ProgressListener {
        void transferred(long num);
    }

    private final ProgressListener listener;

    public CustomMultiPartEntity(ProgressListener listener) {
        super();
        this.listener = listener;
    }

    @Override
    public void writeTo(OutputStream outstream) throws IOException {
        super.writeTo(new CountingOutputStream(outstream, listener));
    }

    private static class CountingOutputStream extends FilterOutputStream {
        private final ProgressListener listener;

        CountingOutputStream(OutputStream out, ProgressListener listener) {
            super(out);
            this.listener = listener;
        }

        /**
         * Overridden because FilterOutputStream's own array write passes each byte to write(int)
         * one at a time; this hands the whole block to the wrapped stream in one call and reports
         * len once.
         */
        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            out.write(b, off, len);
            // Reported only after the write returns, so a write that throws is not counted.
            listener.transferred(len);
        }

        @Override
        public void write(int b) throws IOException {
            out.write(b);
            listener.transferred(1);
        }
    }
}
