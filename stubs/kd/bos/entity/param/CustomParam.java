package kd.bos.entity.param;

import java.util.HashSet;
import java.util.Set;

/** Stand-in of the platform's custom parameter query: the parameter keys to read. */
public class CustomParam {
    private Set<String> searchKeySet = new HashSet<>();

    public CustomParam() {
    }

    public CustomParam(Set<String> searchKeySet) {
        this.searchKeySet = searchKeySet;
    }

    public Set<String> getSearchKeySet() {
        return searchKeySet;
    }

    public void setSearchKeySet(Set<String> searchKeySet) {
        this.searchKeySet = searchKeySet;
    }
}
