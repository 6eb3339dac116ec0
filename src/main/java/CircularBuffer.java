/**
 * Fixed-size byte ring whose public methods all synchronize on the instance. Running totals of
 * bytes written and read give the fill level by their difference and array positions by modulo, so
 * wrap-around needs no flag. Writes never block: input beyond the free space displaces the oldest
 * unread bytes.
 */
class CircularBuffer {

    private byte[] buffer;

    private long bytesWritten = 0;

    private long bytesRead = 0;

    boolean debug;

    CircularBuffer(int size) {
        buffer = new byte[size];
        debug = false;
    }

    int getSize() {
        return buffer.length;
    }


    synchronized int read(byte b[], int off, int len, int readAlignBlockSize) {
        if (debug) System.out.println("CircularBuffer: read: b: " + b + " off: " +
                off + " len: " + len);
        if (len == 0) {
            return 0;
        }
        // Reads at most what is buffered, rounded down to whole blocks: with 10 bytes available
        // and a block size of 4, 8 bytes are copied and 2 stay for a later call.
        len = Math.min(len, bytesAvailableToRead());
        if (readAlignBlockSize > 0) {
            len = ((len / readAlignBlockSize) * readAlignBlockSize);
        }
        int remaining = len;
        while (remaining > 0) {
            // Copies up to the array's end first; a second pass takes the wrapped part from index
            // 0.
            int read = Math.min(remaining, buffer.length - getReadIndex());
            System.arraycopy(buffer, getReadIndex(), b, off, read);
            bytesRead += read;
            remaining -= read;
            off += read;
        }
        if (debug) System.out.println("CircularBuffer: read: returning: " + len);
        return len;
    }

    synchronized int write(byte b[], int off, int len) {
        if (debug) System.out.println("CircularBuffer: write: b: " + b + " off: " +
                off + " len: " + len);
        if (len == 0) {
            return 0;
        }
        int bytesDumped = 0;
        // Only the last buffer.length input bytes fit: with size 8 and len 12, the first 4 input
        // bytes are skipped and all unread bytes are discarded.
        if (len > buffer.length) {
            bytesDumped = len - buffer.length;
            off += bytesDumped;
            len = buffer.length;
            bytesRead = bytesWritten;
        } else if (len > bytesAvailableToWrite()) {
            bytesDumped = len - bytesAvailableToWrite();
            bytesRead += bytesDumped;
        }
        if (debug) System.out.println("CircularBuffer: write: bytesDumped: " + bytesDumped);

        int remaining = Math.min(len, bytesAvailableToWrite());
        int start = remaining;
        while (remaining > 0) {
            int written = Math.min(remaining, buffer.length - getWriteIndex());
            System.arraycopy(b, off, buffer, getWriteIndex(), written);
            bytesWritten += written;
            remaining -= written;
            off += written;
        }
        if (debug) System.out.println("CircularBuffer: write: returning: " + start);
        return start;
    }

    synchronized void flush() {
        bytesRead = bytesWritten;
    }

    synchronized int bytesAvailableToRead() {
        return (int) (bytesWritten - bytesRead);
    }

    synchronized int bytesAvailableToWrite() {
        return buffer.length - bytesAvailableToRead();
    }

    private int getReadIndex() {
        return (int) (bytesRead % buffer.length);
    }

    private int getWriteIndex() {
        return (int) (bytesWritten % buffer.length);
    }
}
