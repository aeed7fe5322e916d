package kd.bos.form;

import java.util.List;

/** Stand-in of the platform's page view: its show parameter, its services and the actions it answers to the client. */
public interface IFormView {
    String getPageId();

    String getEntityId();

    FormShowParameter getFormShowParameter();

    /** Stores the show parameter, as changed, in the session. */
    void cacheFormShowParameter();

    <T> T getService(Class<T> serviceClass);

    /** Adds an action for the client: {"a": name, "p": [param]}. */
    void addAction(String actionName, Object param);

    /** The actions gathered since the last call; the list is emptied. */
    List<Object> getActionResult();
}
