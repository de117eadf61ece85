/*
 * Small working replacement for ProgressManager's progress report (not served in this API): bytes
 * written so far out of the body's length.
 */
package me.jessyan.progressmanager.body;

public class ProgressInfo {
    private final long contentLength;
    private final long currentbytes;

    public ProgressInfo(long contentLength, long currentbytes) {
        this.contentLength = contentLength;
        this.currentbytes = currentbytes;
    }

    public long getContentLength() {
        return contentLength;
    }

    public long getCurrentbytes() {
        return currentbytes;
    }
}
