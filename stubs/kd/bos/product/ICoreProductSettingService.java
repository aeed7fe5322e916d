package kd.bos.product;

import java.util.List;

/** Stand-in of the platform's core product setting service: the product's menu and form blacklists. */
public interface ICoreProductSettingService {
    List<String> getAllAppMenuBlackList();

    List<String> getFormBlackList();
}
