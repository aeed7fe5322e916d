package kd.bos.domaindefine;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Stand-in of the platform's domain-model package import. A package is a zip whose entries
 * ENTITY.json each hold a JSON array of that entity's rows (each with an "id"), e.g.
 * bos_devp_element.json. The whole zip is read first; then, in one transaction, the rows are stored
 * for the current tenant and account in t_dm_importrow (a row of the same entity and id replaced)
 * and handed to the callback, one List of DynamicObject per entity. A zip that cannot be read or
 * holds no such entry imports nothing.
 */
public class DMImportAPI {
    private static final Log log = LogFactory.getLog(DMImportAPI.class);

    public void importZip(String name, String desc, InputStream in, Consumer<Object> callback) throws IOException {
        Map<String, List<DynamicObject>> entities = read(name, in);
        RequestContext ctx = RequestContext.get();
        Timestamp now = new Timestamp(System.currentTimeMillis());
        try (TXHandle tx = TX.required("DMImportAPI.importZip")) {
            try {
                for (Map.Entry<String, List<DynamicObject>> e : entities.entrySet()) {
                    List<String> ids = new ArrayList<>();
                    for (DynamicObject row : e.getValue()) {
                        String id = row.getString("id");
                        DB.execute(DBRoute.meta, "DELETE FROM t_dm_importrow WHERE faccountid = ? AND fentity = ? AND frowid = ?",
                                new Object[] {ctx.getAccountId(), e.getKey(), id});
                        DB.execute(DBRoute.meta, "INSERT INTO t_dm_importrow (ftenantid, faccountid, fentity, frowid, fdata, fsource, fdesc, fcreatetime)"
                                + " VALUES (?, ?, ?, ?, ?, ?, ?, ?)", new Object[] {ctx.getTenantId(), ctx.getAccountId(), e.getKey(), id,
                                JSON.toJSONString(row.getValueMap()), name, desc, now});
                        ids.add(id);
                    }
                    log.info("domain model import (" + desc + ") " + name + ": " + e.getKey() + " rows " + ids + " for tenant "
                            + ctx.getTenantId() + ", account " + ctx.getAccountId());
                    if (callback != null) {
                        callback.accept(e.getValue());
                    }
                }
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    private Map<String, List<DynamicObject>> read(String name, InputStream in) throws IOException {
        Map<String, List<DynamicObject>> entities = new LinkedHashMap<>();
        ZipInputStream zip = new ZipInputStream(in);
        for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
            String file = entry.getName().substring(entry.getName().lastIndexOf('/') + 1);
            if (entry.isDirectory() || !file.endsWith(".json")) {
                continue;
            }
            DynamicObjectType type = new DynamicObjectType(file.substring(0, file.length() - ".json".length()));
            List<DynamicObject> rows = new ArrayList<>();
            for (Object item : JSON.parseArray(new String(readAll(zip), StandardCharsets.UTF_8))) {
                JSONObject values = (JSONObject) item;
                if (values.get("id") == null) {
                    throw new KDBizException(String.format("%s: a row of %s has no id", name, type.getName()));
                }
                DynamicObject row = new DynamicObject(type);
                values.forEach(row::set);
                rows.add(row);
            }
            entities.computeIfAbsent(type.getName(), k -> new ArrayList<>()).addAll(rows);
        }
        if (entities.isEmpty()) {
            throw new KDBizException(String.format("%s is not a domain model package: no ENTITY.json entry", name));
        }
        return entities;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n = in.read(buf); n > 0; n = in.read(buf)) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
