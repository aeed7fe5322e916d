package kd.bos.fileservice;

/** Stand-in of the platform's file service factory. */
public class FileServiceFactory {
    private static final FileService SERVICE = new FileService();

    public static FileService getImageFileService() {
        return SERVICE;
    }

    public static FileService getAttachmentFileService() {
        return SERVICE;
    }
}
