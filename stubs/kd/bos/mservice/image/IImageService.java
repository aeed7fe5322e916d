package kd.bos.mservice.image;

import java.util.Map;

/** Stand-in of the platform's image service interface. */
public interface IImageService {
    Map<String, Object> getImageSetting();
}
