package kd.bos.dataentity.serialization;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityType;

/**
 * Stand-in of the platform's dcxml binder over a list of data entity types: binds the element of
 * each type (of an annotated Java class, see OrmUtils) to its class; the locale comes from setLCId.
 * With onlyTypeProperties, a class is written and read with the properties of its type only.
 */
public class ListDcxmlBinder extends DcBinder {
    private final boolean onlyTypeProperties;
    private final Map<Class<?>, IDataEntityType> typesByClass = new HashMap<>();

    public ListDcxmlBinder(boolean onlyTypeProperties, List<IDataEntityType> dts) {
        this.onlyTypeProperties = onlyTypeProperties;
        for (IDataEntityType dt : dts) {
            if (dt instanceof DataEntityType) {
                Class<?> javaType = ((DataEntityType) dt).getJavaType();
                register(javaType);
                typesByClass.put(javaType, dt);
            }
        }
    }

    @Override
    public List<DcProperty> getProperties(Class<?> type) {
        IDataEntityType dt = typesByClass.get(type);
        if (!onlyTypeProperties || dt == null) {
            return super.getProperties(type);
        }
        List<DcProperty> list = new ArrayList<>();
        for (DcProperty p : super.getProperties(type)) {
            for (IDataEntityProperty tp : dt.getProperties()) {
                if (tp.getName().equalsIgnoreCase(p.getName())) {
                    list.add(p);
                    break;
                }
            }
        }
        return list;
    }
}
