package kd.bos.product;

import java.util.List;

/** Stand-in of the platform's product setting service: the product's cloud and app blacklists. */
public interface ProductSettingService {
    List<String> getCloudIdBlackList();

    List<String> getAppIdBlackList();
}
