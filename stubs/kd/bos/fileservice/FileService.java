package kd.bos.fileservice;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

/**
 * Stand-in of the platform's file service: files under the folder of the setting
 * "fileservice.root" (default target/files); the upload cap from "afs.maxuploadsize" (bytes).
 */
public class FileService {
    public long getMaxUploadSize() {
        return Long.parseLong(System.getProperty("afs.maxuploadsize", "52428800"));
    }

    public InputStream getInputStream(String path) {
        File file = new File(System.getProperty("fileservice.root", "target/files"), path);
        try {
            return new FileInputStream(file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
