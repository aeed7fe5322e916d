package kd.bos.audit.exception.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.logging.logback.report.ReportObject;

/** Stand-in of the platform's exception report upload: keeps the reports in memory and logs them. */
public class AuditReports {
    private static final Log log = LogFactory.getLog(AuditReports.class);
    private static final List<ReportObject> REPORTS = new ArrayList<>();

    public static void report(boolean realtime, ReportObject report) {
        synchronized (REPORTS) {
            REPORTS.add(report);
        }
        log.info("exception report: " + report.getTags());
    }

    public static List<ReportObject> getReports() {
        synchronized (REPORTS) {
            return new ArrayList<>(REPORTS);
        }
    }
}
