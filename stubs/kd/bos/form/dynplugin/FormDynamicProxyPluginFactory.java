package kd.bos.form.dynplugin;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in of the platform's dynamic plug-in proxy factory: which event methods a plug-in
 * interface type offers on a client. Interface types: "1" form, "2" bill, "3" list, "4" operation
 * (server side, any client). Clients: "pc" (also when blank) and "mobile", which offers fewer events.
 */
public class FormDynamicProxyPluginFactory {
    private static final Map<String, Class<?>> TYPES = new HashMap<>();

    static {
        TYPES.put("1/pc", FormEvents.class);
        TYPES.put("2/pc", BillEvents.class);
        TYPES.put("3/pc", ListEvents.class);
        TYPES.put("1/mobile", MobileFormEvents.class);
        TYPES.put("2/mobile", MobileFormEvents.class);
        TYPES.put("3/mobile", MobileListEvents.class);
        TYPES.put("4", OperationEvents.class);
    }

    /** The event method of the interface type on the client, or null when it offers no such event. */
    public static Method getEventmethod(String interfacetype, String client, String eventmethod) {
        String c = client == null || client.trim().isEmpty() ? "pc" : client.trim().toLowerCase();
        Class<?> type = TYPES.containsKey(interfacetype) ? TYPES.get(interfacetype) : TYPES.get(interfacetype + "/" + c);
        if (type == null || eventmethod == null) {
            return null;
        }
        for (Method m : type.getMethods()) {
            if (m.getName().equals(eventmethod)) {
                return m;
            }
        }
        return null;
    }

    public interface FormEvents {
        void preOpenForm(Object e);
        void beforeBindData(Object e);
        void afterBindData(Object e);
        void propertyChanged(Object e);
        void beforeDoOperation(Object e);
        void afterDoOperation(Object e);
        void click(Object e);
        void itemClick(Object e);
        void closedCallBack(Object e);
    }

    public interface BillEvents extends FormEvents {
        void afterCreateNewData(Object e);
        void afterLoadData(Object e);
    }

    public interface ListEvents {
        void setFilter(Object e);
        void beforeCreateListColumns(Object e);
        void listRowClick(Object e);
        void beforeDoOperation(Object e);
        void afterDoOperation(Object e);
        void itemClick(Object e);
    }

    public interface MobileFormEvents {
        void beforeBindData(Object e);
        void afterBindData(Object e);
        void propertyChanged(Object e);
        void beforeDoOperation(Object e);
        void afterDoOperation(Object e);
        void click(Object e);
    }

    public interface MobileListEvents {
        void setFilter(Object e);
        void listRowClick(Object e);
    }

    public interface OperationEvents {
        void onPreparePropertys(Object e);
        void onAddValidators(Object e);
        void beforeExecuteOperationTransaction(Object e);
        void beginOperationTransaction(Object e);
        void endOperationTransaction(Object e);
        void afterExecuteOperationTransaction(Object e);
    }
}
