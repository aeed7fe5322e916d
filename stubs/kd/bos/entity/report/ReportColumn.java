package kd.bos.entity.report;

/** Stand-in of the platform's report column of a field. */
public class ReportColumn extends AbstractReportColumn {
    private String fieldKey;

    public String getFieldKey() { return fieldKey; }
    public void setFieldKey(String fieldKey) { this.fieldKey = fieldKey; }
}
