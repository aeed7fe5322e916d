package kd.bos.form.container;

/** Stand-in of the platform's form root: the top container of a form, its key the form number. */
public class FormRoot extends Container {
}
