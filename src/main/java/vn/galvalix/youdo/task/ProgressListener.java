package vn.galvalix.youdo.task;

/**
 * Track number bytes upload
 */
public interface ProgressListener {
    /**
     * num is the running total of bytes sent so far, not the size of the last chunk; callers
     * divide it by the file length to get a percentage.
     */
    void transferred(long num);
}
