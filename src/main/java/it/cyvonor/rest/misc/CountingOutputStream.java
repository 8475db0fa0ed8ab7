/*
 * Wraps an output stream and counts the bytes written. After each write it reports the running
 * total and the percentage of an expected length to an optional listener.
 */
package it.cyvonor.rest.misc;

import it.cyvonor.rest.client.APIPostParams;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class CountingOutputStream extends FilterOutputStream {
 
    private APIPostParams listener;
    private long transferred;
    private long fileLength = 0;
    public CountingOutputStream(OutputStream out, APIPostParams listener, long fileLength) {
        super(out);
        this.listener = listener;
        this.transferred = 0;
        this.fileLength = fileLength;
    }
 
    /**
     * This override sends whole chunks straight to the wrapped stream instead of using
     * FilterOutputStream's byte-by-byte default. fileLength must be non-zero, or the long division
     * throws ArithmeticException. For example, 250 of 1000 bytes gives 25 percent.
     */
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
        transferred += len;
        int por = (int)((100 * transferred)/fileLength);
        if (listener != null)
            listener.onProgress(this.transferred, por);
    }
 
    public void write(int b) throws IOException {
        out.write(b);
        transferred++;
        int por = (int)((100 * transferred)/fileLength);
        if (listener != null)
            listener.onProgress(this.transferred, por);
    }
}
