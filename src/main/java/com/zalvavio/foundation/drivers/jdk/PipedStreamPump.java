package com.zalvavio.foundation.drivers.jdk;

import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

/**
 * Presents a source stream as a pipe that a daemon thread fills. Reads are served from the pipe,
 * never from the source directly. Every close() also calls the owner's disconnect().
 */
public class PipedStreamPump extends InputStream implements Runnable {
    private InputStream source;
    private PipedOutputStream pipedOut;
    private PipedInputStream pipedIn;
    private boolean running;
    Thread thread;
    private final PlainUrlHandler owner;

    public PipedStreamPump(PlainUrlHandler owner, InputStream source) throws IOException {
        this.owner = owner;
        this.running = true;
        this.source = source;
        this.pipedOut = new PipedOutputStream();
        this.pipedIn = new PipedInputStream(this.pipedOut);
        // The pipe is connected before the pump thread starts, so the thread's first write already
        // has a reader.
        this.thread = new Thread(this);
        this.thread.setDaemon(true);
        this.thread.start();
    }

    @Override
    public int read(byte[] b) throws IOException {
        return this.read(b, 0, b.length);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return this.pipedIn.read(b, off, len);
    }

    @Override
    public int read() throws IOException {
        return this.pipedIn.read();
    }

    @Override
    public void close() throws IOException {
        if (this.running) {
            this.running = false;
            this.pipedOut.close();
            this.pipedIn.close();
            // The pump thread calls close() itself at end of source, so it must not interrupt
            // itself.
            if (this.thread.isAlive() && this.thread != Thread.currentThread()) {
                this.thread.setName("Awaiting close from read");
                this.thread.interrupt();
            }
        }
        // Runs on every call, including repeated closes. PlainUrlHandler's disconnect() returns at
        // once after its first run.
        this.owner.disconnect();
    }

    public void run() {
        byte[] bfr = new byte[1024];
        int bytesRead = 0;
        try {
            while (this.running) {
                try {
                    int avail = 0;
                    int count = 0;
                    // Poll briefly until at least a few bytes are available
                    while (avail < 4 && count < 2 && this.running) {
                        avail = this.source.available();
                        if (avail < 4) {
                            ++count;
                            Thread.sleep(100L);
                        }
                    }
                    // Caps a single read at the 1024-byte buffer. With nothing available, one
                    // byte is read: that read waits, and gives -1 at the end of the source.
                    if (avail > bfr.length) {
                        avail = bfr.length;
                    } else if (avail == 0) {
                        avail = 1;
                    }
                    if (!this.running) continue;
                    bytesRead = this.source.read(bfr, 0, avail);
                    if (bytesRead != -1) {
                        this.pipedOut.write(bfr, 0, bytesRead);
                        this.pipedOut.flush();
                        continue;
                    }
                    // End of source: close() clears running, which ends the loop.
                    this.close();
                }
                catch (Exception ex) {
                    // close() clears running itself, and closes the pipe so the reader sees the end
                    try {
                        this.close();
                        this.source.close();
                        continue;
                    }
                    catch (Exception ioEx) {}
                    continue;
                }
            }
        }
        catch (Throwable e) {
            try {
                this.close();
            }
            catch (IOException ex) {
            }
        }
    }
}
