package kd.bos.dataentity.serialization.args;

import org.dom4j.Element;

import kd.bos.dataentity.serialization.DcProperty;

/**
 * Stand-in of the platform's diff event of a property: the object, the property, the diff element
 * (its text is the new value) and the description.
 */
public class EditPropertyArgs extends EditElementArgs {
    private final DcProperty property;
    private final Element element;

    public EditPropertyArgs(Object baseEntity, DcProperty property, Element element, StringBuilder desc) {
        super(baseEntity, desc);
        this.property = property;
        this.element = element;
    }

    public DcProperty getProperty() {
        return property;
    }

    public Element getElement() {
        return element;
    }
}
