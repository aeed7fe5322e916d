/*
 * Holds one deployment package's product, version, iteration and required product versions, and
 * checks them against what is already deployed. A subclass supplies the deployed versions through
 * getDeployedVer. checkUndoVer and checkRely return false on failure and add a localized message
 * to the shared messages list, so callers run the checks and then read getMessages for the
 * reasons. The static compare gives the dotted-version ordering used by both checks.
 */
package kd.bos.service.upgrade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;

/**
 * 部署包版本：本次部署的产品、版本、迭代号及依赖的产品版本，与已部署版本比较
 */
public abstract class AbsractVersion {

    private static final String BOS_MSERVICE_FORM = "bos-mservice-form";

    private String productNumber;

    private String ver;

    private String iteration;

    /**
     * True for a rollback package, which reverses the direction of the version check.
     */
    private boolean undo;

    /**
     * 依赖的产品及其最低版本
     */
    private Map<String, String> relyOn = new HashMap<>();

    /**
     * Collects failure messages across checks; nothing in this class clears it, so repeated checks
     * on one instance append.
     */
    private List<String> messages = new ArrayList<>();

    public AbsractVersion(String productNumber, String ver, String iteration, boolean undo, Map<String, String> relyOn) {
        this.productNumber = productNumber;
        this.ver = ver;
        this.iteration = iteration;
        this.undo = undo;
        // A null map leaves relyOn empty, and checkRely then passes.
        if (relyOn != null) {
            this.relyOn.putAll(relyOn);
        }
    }

    /**
     * 产品已成功部署的最高版本（版本.迭代号），未部署过时为空
     */
    protected abstract String getDeployedVer(String productNumber);

    public String getFullVer() {
        // Example: ver 5.0 with iteration 3 gives 5.0.3; a blank iteration gives just 5.0.
        return StringUtils.isBlank(iteration) ? ver : String.format("%s.%s", ver, iteration);
    }

    /**
     * 部署包不能低于已部署的版本；回退包则不能高于已部署的版本，且必须已有部署
     */
    public boolean checkUndoVer() {
        String deployed = getDeployedVer(productNumber);
        if (StringUtils.isBlank(deployed)) {
            // With nothing deployed, a normal package passes and an undo package fails.
            if (undo) {
                messages.add(String.format(ResManager.loadKDString("产品%s未部署过，不能回退。", "AbsractVersion_0", BOS_MSERVICE_FORM),
                        productNumber));
                return false;
            }
            return true;
        }
        // Example: deploying 5.0.3 over a deployed 5.0.10 compares 3 with 10 numerically, so cmp
        // is negative; a normal package is refused and an undo package passes.
        int cmp = compare(getFullVer(), deployed);
        if (!undo && cmp < 0) {
            messages.add(String.format(ResManager.loadKDString("产品%1$s部署版本%2$s低于已部署版本%3$s。", "AbsractVersion_1", BOS_MSERVICE_FORM),
                    productNumber, getFullVer(), deployed));
            return false;
        }
        if (undo && cmp > 0) {
            messages.add(String.format(ResManager.loadKDString("产品%1$s回退版本%2$s高于已部署版本%3$s。", "AbsractVersion_2", BOS_MSERVICE_FORM),
                    productNumber, getFullVer(), deployed));
            return false;
        }
        return true;
    }

    /**
     * 依赖的每个产品都须已部署且不低于要求的版本
     */
    public boolean checkRely() {
        boolean ok = true;
        for (Map.Entry<String, String> entry : relyOn.entrySet()) {
            String deployed = getDeployedVer(entry.getKey());
            // A blank deployed version fails before compare runs. The loop keeps going, so every
            // unmet dependency gets its own message.
            if (StringUtils.isBlank(deployed) || compare(deployed, entry.getValue()) < 0) {
                messages.add(String.format(ResManager.loadKDString("依赖产品%1$s需要版本%2$s，已部署版本：%3$s。", "AbsractVersion_3", BOS_MSERVICE_FORM),
                        entry.getKey(), entry.getValue(), deployed));
                ok = false;
            }
        }
        return ok;
    }

    public List<String> getMessages() {
        return messages;
    }

    /**
     * 按点分的数字段比较版本，缺少的段按 0 计，非数字段按文本比较
     */
    public static int compare(String v1, String v2) {
        // Null counts as having no segments, so it equals any all-zero version: compare(null,
        // "0.0") is 0, and "1" equals "1.0".
        String[] parts1 = v1 == null ? new String[0] : v1.trim().split("\\.");
        String[] parts2 = v2 == null ? new String[0] : v2.trim().split("\\.");
        for (int i = 0; i < Math.max(parts1.length, parts2.length); i++) {
            String part1 = i < parts1.length ? parts1[i].trim() : "0";
            String part2 = i < parts2.length ? parts2[i].trim() : "0";
            int c;
            // Example: "1.10" against "1.9" gives a positive result because 10 > 9 numerically.
            // "1.a" against "1.9" falls back to String.compareTo, where 'a' sorts after '9'.
            if (part1.matches("\\d+") && part2.matches("\\d+")) {
                c = Long.compare(Long.parseLong(part1), Long.parseLong(part2));
            } else {
                c = part1.compareTo(part2);
            }
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    public String getProductNumber() {
        return productNumber;
    }

    public String getVer() {
        return ver;
    }

    public String getIteration() {
        return iteration;
    }

    public boolean isUndo() {
        return undo;
    }
}
