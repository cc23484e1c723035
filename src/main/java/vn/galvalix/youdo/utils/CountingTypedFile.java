/*
 * Changes how Retrofit streams a file into a multipart body: the file is copied in 4096-byte
 * chunks, and listener.transferred is called with the running total after each chunk.
 */
package vn.galvalix.youdo.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

import retrofit.mime.TypedFile;

import vn.galvalix.youdo.task.ProgressListener;

/**
 * A TypedFile that reports the running total of bytes written to its listener.
 */
public class CountingTypedFile extends TypedFile {

    private static final int BUFFER_SIZE = 4096;
    private final ProgressListener listener;

    public CountingTypedFile(String mimeType, File file, ProgressListener listener) {
        super(mimeType, file);
        this.listener = listener;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        FileInputStream in = new FileInputStream(super.file());
        long total = 0;
        try {
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                total += read;
                // Reports the total so far, not the chunk size: a 10000-byte file gives 4096,
                // 8192, then 10000. The call runs on the thread that writes the request.
                this.listener.transferred(total);
            }
        } finally {
            // Closes the file even when the output stream throws partway through the copy.
            in.close();
        }
    }
}
