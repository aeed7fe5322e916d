/*
 * Collects deployment messages in three live lists returned by the getters; the success flag
 * starts true, and only addError sets it to false, never back again.
 */
package kd.bos.service.upgrade.entity;

import java.util.ArrayList;
import java.util.List;

public class DeployResult {

    boolean success = true;

    List<String> error = new ArrayList<>();

    List<String> info = new ArrayList<>();

    List<String> warn = new ArrayList<>();

    public void addError(String msg) {
        this.success = false;
        error.add(msg);
    }

    public void addInfo(String msg) {
        info.add(msg);
    }

    /**
     * A warning leaves the success flag as it is.
     */
    public void addWarn(String msg) {
        warn.add(msg);
    }

    public List<String> getError() {
        return this.error;
    }

    public List<String> getWarn() {
        return this.warn;
    }

    public List<String> getInfo(){
        return this.info;
    }

}
