package kd.bos.entity.report;

/** Stand-in of the platform's report column. */
public class AbstractReportColumn {
    private String caption;

    public String getCaption() { return caption; }
    public void setCaption(String caption) { this.caption = caption; }
}
