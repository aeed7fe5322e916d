package kd.bos.form;

/** Stand-in of the platform's message types shown by the client. */
public enum MessageTypes {
    Default, Commit, Business, Save, Delete, Submit, Audit
}
