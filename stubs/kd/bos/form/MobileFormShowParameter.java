package kd.bos.form;

import com.alibaba.fastjson.annotation.JSONType;

/** Stand-in of the platform's show parameter of a mobile form page. */
@JSONType(typeName = "mobile")
public class MobileFormShowParameter extends FormShowParameter {
}
