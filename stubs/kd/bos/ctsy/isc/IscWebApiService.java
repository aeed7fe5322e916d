package kd.bos.ctsy.isc;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.utils.URIBuilder;

import com.alibaba.fastjson.JSON;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.util.HttpClientUtils;

/**
 * Stand-in of the integration cloud's web-API service. invokeWithRealDataSource runs the web API
 * "number" against the data source (database link row of t_isc_database_link, by number): a real
 * POST of the body as JSON to {fserverurl}/kapi/isc/webapi/{number}, with the query parameters and
 * headers given (the caller's access token among them). Answers the server's JSON reply as a map,
 * or null for an empty reply.
 */
public class IscWebApiService {

    public Object invokeWithRealDataSource(String number, Map<String, Object> body, Map<String, Object> header,
            Map<String, Object> queryParam, String dataSourceNumber) {
        String serverUrl = DB.query(DBRoute.basedata, "select fserverurl from t_isc_database_link where fnumber = ?",
                new Object[] {dataSourceNumber}, rs -> rs.next() ? rs.getString(1) : null);
        if (serverUrl == null) {
            throw new KDBizException("data source " + dataSourceNumber + " not found");
        }
        if (!serverUrl.endsWith("/")) {
            serverUrl += "/";
        }
        Map<String, String> headers = new HashMap<>();
        if (header != null) {
            header.forEach((k, v) -> headers.put(k, String.valueOf(v)));
        }
        try {
            URIBuilder uri = new URIBuilder(serverUrl + "kapi/isc/webapi/" + number);
            if (queryParam != null) {
                queryParam.forEach((k, v) -> uri.addParameter(k, String.valueOf(v)));
            }
            String reply = HttpClientUtils.postjson(uri.build().toString(), headers, JSON.toJSONString(body),
                    Integer.getInteger("httpclient.connectionTimeout", 60000), Integer.getInteger("httpclient.connectionTimeout", 60000));
            return reply == null || reply.isEmpty() ? null : JSON.parseObject(reply);
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(e);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
