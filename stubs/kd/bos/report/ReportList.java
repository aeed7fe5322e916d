package kd.bos.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.form.control.Control;

/** Stand-in of the platform's report list control: its columns. */
public class ReportList extends Control {
    private List<AbstractReportColumn> columns = new ArrayList<>();

    public List<AbstractReportColumn> getColumns() { return columns; }
    public void setColumns(List<AbstractReportColumn> columns) { this.columns = columns; }
}
