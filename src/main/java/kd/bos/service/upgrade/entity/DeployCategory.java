/*
 * Deployment object kinds, each carrying a fixed one-character code from "1" to "6" that getValue
 * returns.
 */
package kd.bos.service.upgrade.entity;

/*
 * 部署对象
 */
public enum DeployCategory {
    Package("1"), App("2"), Dym("3"), Script("4"), Xml("5"),Jar("6");
    
    private String val;
    DeployCategory(String val) {
        this.val = val;
    }
    
    public String getValue() {
        return this.val;
    }
}
