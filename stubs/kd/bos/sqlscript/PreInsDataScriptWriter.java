package kd.bos.sqlscript;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;

/**
 * Stand-in of the platform's preinstalled-data writer: reads a preinsdata XML and writes its rows,
 * each row replacing the one with the same primary key, all in one transaction:
 * <pre>
 * &lt;preinsdata&gt;
 *   &lt;table name="t_x" dbroute="sys" pk="fid"&gt;
 *     &lt;row&gt;&lt;fid&gt;1&lt;/fid&gt;&lt;fname&gt;a&lt;/fname&gt;&lt;/row&gt;
 *   &lt;/table&gt;
 * &lt;/preinsdata&gt;
 * </pre>
 */
public class PreInsDataScriptWriter {

    /** Writes the rows of the XML; answers the number of rows written. */
    public int insertPreInsData(InputStream in) {
        Document doc;
        try {
            SAXReader reader = new SAXReader();
            reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            doc = reader.read(in);
        } catch (DocumentException | org.xml.sax.SAXException e) {
            throw new IllegalArgumentException("preinsdata xml: " + e.getMessage(), e);
        }
        int count = 0;
        try (TXHandle h = TX.requiresNew()) {
            try {
                count = writeTables(doc);
            } catch (RuntimeException e) {
                h.markRollback();
                throw e;
            }
        }
        return count;
    }

    private int writeTables(Document doc) {
        int count = 0;
        for (Element table : doc.getRootElement().elements("table")) {
            String name = name(table.attributeValue("name"));
            String pk = name(table.attributeValue("pk", "fid"));
            DBRoute route = new DBRoute(table.attributeValue("dbroute", "sys"));
            for (Element row : table.elements("row")) {
                List<String> columns = new ArrayList<>();
                List<Object> values = new ArrayList<>();
                Object pkValue = null;
                for (Element col : row.elements()) {
                    columns.add(name(col.getName()));
                    values.add(col.getText());
                    if (col.getName().equalsIgnoreCase(pk)) {
                        pkValue = col.getText();
                    }
                }
                if (pkValue == null) {
                    throw new IllegalArgumentException("preinsdata row of " + name + " without " + pk);
                }
                DB.execute(route, "DELETE FROM " + name + " WHERE " + pk + " = ?", new Object[] {pkValue});
                String marks = String.join(",", Collections.nCopies(columns.size(), "?"));
                DB.execute(route, "INSERT INTO " + name + " (" + String.join(",", columns) + ") VALUES (" + marks + ")",
                        values.toArray());
                count++;
            }
        }
        return count;
    }

    private static String name(String s) {
        if (s == null || !s.matches("\\w+")) {
            throw new IllegalArgumentException("preinsdata: bad table or column name " + s);
        }
        return s;
    }
}
