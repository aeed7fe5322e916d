package kd.bos.list;

import com.alibaba.fastjson.annotation.JSONType;

/** Stand-in of the platform's show parameter of a mobile list page. */
@JSONType(typeName = "mobilelist")
public class MobileListShowParameter extends ListShowParameter {
}
