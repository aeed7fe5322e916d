package kd.bos.entity.property;

import java.math.BigDecimal;

/** Stand-in of the platform's decimal field property. */
public class DecimalProp extends FieldProp {

    public DecimalProp() {
        setPropertyType(BigDecimal.class);
        setDbType(java.sql.Types.DECIMAL);
    }
}
