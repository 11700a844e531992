/*
 * Defines a four-level logging interface and an implementation backed by a stream; SysOut returns
 * one that writes to standard output. Each line is a local timestamp, the level in brackets and
 * the message, flushed at once. error also prints the stack trace to the same stream.
 */
package com.syrafen.booster.updater;

import java.io.OutputStream;
import java.io.PrintStream;
import java.time.LocalDateTime;

import javax.annotation.Nonnull;

public interface LogSink {
    void info(@Nonnull final String msg);

    void debug(@Nonnull final String msg);

    void warn(@Nonnull final String msg);

    void error(@Nonnull final String msg, @Nonnull final Exception error);

    static LogSink SysOut() {
        return new StreamLogSink(System.out);
    }

    final class StreamLogSink implements LogSink {

        private final PrintStream out;

        public StreamLogSink(@Nonnull final OutputStream out) {
            // An existing PrintStream is used as it is; any other stream is wrapped in a new
            // PrintStream.
            this.out = (out instanceof PrintStream) ? (PrintStream) out : new PrintStream(out);
        }

        @Override
        public void info(@Nonnull final String msg) {
            log("INFO", msg);
        }

        @Override
        public void debug(@Nonnull final String msg) {
            log("DEBUG", msg);
        }

        @Override
        public void warn(@Nonnull final String msg) {
            log("WARN", msg);
        }

        @Override
        public void error(@Nonnull final String msg, @Nonnull final Exception error) {
            log("ERROR", msg);
            error.printStackTrace(out);
            out.flush();
        }

        private void log(@Nonnull final String level, @Nonnull final String msg) {
            // Produces a line of the form "<timestamp> [WARN] message", and flushes after every
            // line so output is not held back in a buffer.
            out
                    .append(LocalDateTime.now().toString()).append(' ')
                    .append('[').append(level).append(']').append(' ')
                    .append(msg).append('\n')
                    .flush();
        }
    }
}
