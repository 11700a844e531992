/*
 * Wraps an input stream and reports the running count of bytes read to a listener after each read
 * call that does not hit end of stream. All three read forms add to one counter, and end of stream
 * (-1) is passed through without a report. close only closes the wrapped stream. Updater uses this
 * to turn downloaded bytes into progress fractions.
 */
package com.syrafen.booster.updater;

import java.io.IOException;
import java.io.InputStream;

import javax.annotation.Nonnull;

public final class ObservableInputStream extends InputStream {
    private final InputStream input;
    private final ProgressListener listener;
    /**
     * Cumulative since construction and shared by all read variants, so mixing them still yields
     * one total.
     */
    private int totalBytesRead = 0;

    public static ObservableInputStream create(@Nonnull final InputStream input, @Nonnull final ProgressListener listener) {
        return new ObservableInputStream(input, listener);
    }

    public ObservableInputStream(@Nonnull final InputStream input, @Nonnull final ProgressListener listener) {
        this.input = input;
        this.listener = listener;
    }

    @Override
    public int read()
            throws IOException {
        final int result = input.read();
        if (result > -1) {
            // The single-byte form adds one per byte returned.
            listener.progress(++totalBytesRead);
        }
        return result;
    }

    @Override
    public int read(@Nonnull final byte[] b)
            throws IOException {
        final int read = input.read(b);
        // A read that returns 0 still triggers a report with an unchanged total.
        if (read > -1) {
            totalBytesRead += read;
            listener.progress(totalBytesRead);
        }
        return read;
    }

    @Override
    public int read(@Nonnull final byte[] b, final int off, final int len)
            throws IOException {
        final int read = input.read(b, off, len);
        if (read > -1) {
            totalBytesRead += read;
            listener.progress(totalBytesRead);
        }
        return read;
    }

    @Override
    public void close()
            throws IOException {
        input.close();
    }


    public interface ProgressListener {
        void progress(int bytesRead);
    }
}
