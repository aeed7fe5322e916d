package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in of the platform's basedata entity type. Its controllers are the "controller=" entries of
 * its definition: a plug-in class name, optionally followed by ":" and the plug-in's argument.
 */
public class BasedataEntityType extends MainEntityType {
    private List<String> basedataControllers = new ArrayList<>();

    public BasedataEntityType() {
    }

    public BasedataEntityType(String name) {
        super(name);
    }

    public List<String> getBasedataControllersProp() {
        return basedataControllers;
    }

    public void setBasedataControllersProp(List<String> controllers) {
        this.basedataControllers = controllers;
    }

    @Override
    protected EntityType newEmpty() {
        BasedataEntityType t = new BasedataEntityType(getName());
        t.basedataControllers = basedataControllers;
        return t;
    }
}
