package kd.bos.entity.list;

import java.math.BigDecimal;

/** Stand-in of the platform's list summary: the sum of one field. */
public class SummaryResult {
    private String fieldName;
    private BigDecimal value;

    public SummaryResult() {
    }

    public SummaryResult(String fieldName, BigDecimal value) {
        this.fieldName = fieldName;
        this.value = value;
    }

    public String getFieldName() { return fieldName; }
    public void setFieldName(String fieldName) { this.fieldName = fieldName; }
    public BigDecimal getValue() { return value; }
    public void setValue(BigDecimal value) { this.value = value; }
}
