/*
 * Computes the largest image size, in bytes, that may be uploaded, and returns it in a new map
 * under the key imageUploadMaxSize. It takes the limit from the image file service and may lower
 * it with the public system parameter maxuploadimagesize, which is given in megabytes.
 */
package kd.bos.service.image;

import java.util.HashMap;
import java.util.Map;

import kd.bos.fileservice.FileServiceFactory;
import kd.bos.mservice.image.IImageService;
import kd.bos.param.ParameterReader;

public class ImageServiceImpl implements IImageService {
    private static final String MAX_UPLOAD_IMAGE_SIZE = "maxuploadimagesize";

    @Override
    public Map<String, Object> getImageSetting() {
        Map<String, Object> setting = new HashMap<>();
        Map<String, Object> pubSysParam = ParameterReader.loadPublicParameterFromCache();

        // 获取文件服务参数 值一般单位为 byte 如： afs.maxuploadsize=52428800
        long maxUploadImgSizeFormMC = FileServiceFactory.getImageFileService().getMaxUploadSize();
        // If the file service reports zero or a negative limit, the limit becomes 50 MB, which is
        // 52428800 bytes. This way the file-service side of the comparison below is always
        // positive.
        if (maxUploadImgSizeFormMC <= 0) {
            maxUploadImgSizeFormMC = 50L * 1024 * 1024;
        }

        // 获取显示单位为 MB
        // maxuploadimagesize=1
        Object param = pubSysParam.get(MAX_UPLOAD_IMAGE_SIZE);
        // 未设置参数（获取不到参数）或0，使用文件服务最大限制
        if (param != null && ((Integer) param) != 0) {
            // 如 1 * 1024 * 1024 说明参数界面上选择了1MB
            long maxUploadImgSizeFormPubSysParam = ((Integer) param) * 1024L * 1024;
            // The parameter can only lower the limit. Example: a parameter of 1 with a 50 MB
            // service limit gives min(52428800, 1048576) = 1048576 bytes.
            setting.put("imageUploadMaxSize", Math.min(maxUploadImgSizeFormMC, maxUploadImgSizeFormPubSysParam));
        } else {
            setting.put("imageUploadMaxSize", maxUploadImgSizeFormMC);
        }
        return setting;
    }

}
