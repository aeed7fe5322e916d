package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.print.control.BaseControl;

/** Stand-in of the platform's print template metadata: its controls. */
public class PrintMetadata extends AbstractMetadata {
    private List<BaseControl> items = new ArrayList<>();

    public List<BaseControl> getItems() { return items; }
    public void setItems(List<BaseControl> items) { this.items = items; }
}
