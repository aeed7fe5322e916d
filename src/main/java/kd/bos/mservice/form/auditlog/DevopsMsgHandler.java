/*
 * Files a bug on a remote service for an audit-log finding. createBugs first gets an access token
 * through a two-step exchange (app token, then login), then looks up the module id for the
 * application code, then posts one bug record. The record's title, description and route come from
 * the message and the ContextParam. Every remote call goes through doPostJson, which builds and
 * closes its own HTTP client per request. Connection values come from system properties with
 * built-in fallbacks, and createBugs reports failures in its CreateBugResult instead of throwing.
 */
package kd.bos.mservice.form.auditlog;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;

public class DevopsMsgHandler
  implements IAuditLogHandler
{
  /**
   * Timeouts in milliseconds, read once at class load from system properties and defaulting to
   * 5000. The first is used as the connection-request timeout and the second as the connect
   * timeout in doPostJson.
   */
  private static final int HTTP_CONNECTION_TIMEOUT = Integer.getInteger("monitor.http.connect.timeout", 5000).intValue();
  
  private static final int HTTP_REQUEST_TIMEOUT = Integer.getInteger("monitor.http.request.timeout", 5000).intValue();
  
  /**
   * Supplies the domain URL, tenant, account, trace id and user id written into every bug record.
   */
  protected ContextParam cp;
  
  public DevopsMsgHandler(ContextParam cp)
  {
    this.cp = cp;
  }
  
  private static final String DEFAULTDEVOPS_HOST = "https://devops.example:1026/patchother/";
  private static final String QUERY_MODULEID = "kapi/sys/dmp_module_org/query";
  private static final String DMPBUG_URL = "/kapi/app/dmp/DmpBugApi";
  private static final String TOKEN_URL = "/api/getAppToken.do";
  private static final String LOGIN_URL = "/api/login.do";
  private static Log log = LogFactory.getLog(DevopsMsgHandler.class);
  private final String WEBAPI_APPID = "AuditLog";
  private final String DMP_ACCOUNTID = "201912130132588999";
  private final String DMP_TENANTID = "patchother";
  private final String DMP_USER = "10000000000";
  
  private final String DMP_PRODUCT = ResManager.loadKDString("苍穹单元测试", "DevopsMsgHandler_0", "bos-mservice-form", new Object[0]);
  
  /**
   * Like the other getDMP getters, reads its system property on every call, so a changed property
   * takes effect on the next request. A null or empty property falls back to the class constant.
   */
  private String getDMPAPPID()
  {
    String appid = System.getProperty("devops.auditlog.appid");
    if (StringUtils.isNotEmpty(appid)) {
      return appid;
    }
    return WEBAPI_APPID;
  }
  
  private String getDMPAppSecuret()
  {
    String appsecuret = System.getProperty("devops.auditlog.appsecuret");
    if (StringUtils.isNotEmpty(appsecuret)) {
      return appsecuret;
    }
    return "";
  }
  
  private String getDMPAccountID()
  {
    String accountid = System.getProperty("devops.auditlog.accountid");
    if (StringUtils.isNotEmpty(accountid)) {
      return accountid;
    }
    return DMP_ACCOUNTID;
  }
  
  private String getDMPUSER()
  {
    String user = System.getProperty("devops.auditlog.user");
    if (StringUtils.isNotEmpty(user)) {
      return user;
    }
    return DMP_USER;
  }
  
  private String getDMPTenantID()
  {
    String tenantid = System.getProperty("devops.auditlog.tenantid");
    if (StringUtils.isNotEmpty(tenantid)) {
      return tenantid;
    }
    return DMP_TENANTID;
  }
  
  /**
   * Base for all three endpoints. getModuleID inserts a '/' when the host lacks one, while the
   * token, login and bug paths already start with '/' and are appended as they are.
   */
  private String getDMPHost()
  {
    String devopshost = System.getProperty("devops.host");
    if (StringUtils.isNotEmpty(devopshost)) {
      return devopshost;
    }
    return DEFAULTDEVOPS_HOST;
  }
  
  private String getDMPProduct()
  {
    String product = System.getProperty("devops.product");
    if (StringUtils.isNotEmpty(product)) {
      return product;
    }
    return this.DMP_PRODUCT;
  }
  
  /**
   * Order matters: the token is needed for the module query and the bug post, and the module id
   * becomes the bug's route. Any exception from parsing, the network or a missing response field
   * is logged and returned as a failed result carrying the exception message.
   */
  public CreateBugResult createBugs(String appid, String formid, String formName, String formMethod, String msg)
  {
    CreateBugResult result = new CreateBugResult();
    try
    {
      String accessToken = getAccessToken();
      String moduleID = getModuleID(appid, accessToken, result);
      // getModuleID marks the result failed when no module row matches, so the bug is not posted
      // without a route.
      if (!result.isSuccess()) {
        return result;
      }
      JSONObject param = new JSONObject();
      param.put("action", "insert");
      JSONObject dataResult = new JSONObject();
      dataResult.put("product", getDMPProduct());
      dataResult.put("route", moduleID);
      String title = "";
      if (msg != null)
      {
        // The title runs from the first occurrence of the localized marker text through the first
        // ')' after it. For "abc MARKER(x=5) tail" it becomes "MARKER(x=5)". With no ')' after the
        // marker, indexOf gives -1, the end index is 0 and the title is empty.
        int pos = msg.indexOf(ResManager.loadKDString("性能审计", "DevopsMsgHandler_1", "bos-mservice-form", new Object[0]));
        if (pos >= 0)
        {
          title = msg.substring(pos);
          title = title.substring(0, title.indexOf(')') + 1);
        }
      }
      dataResult.put("name", String.format(ResManager.loadKDString("【性能审计超标】%1$s%2$s", "DevopsMsgHandler_2", "bos-mservice-form", new Object[0]), new Object[] { title, formMethod }));
      
      dataResult.put("dataenv", this.cp.getDomainUrl());
      // The context line is prefixed to the message, separated by a newline, so the bug text
      // identifies the tenant, account, trace and user.
      String contextMsg = " Tenantid:" + this.cp.getTenantid() + " Accountid:" + this.cp.getAccountId() + " TraceID:" + this.cp.getTraceId() + " UserName:" + this.cp.getUserId();
      dataResult.put("bugdes", contextMsg + " \n" + msg);
      JSONArray ja = new JSONArray();
      ja.add(dataResult);
      param.put("data", ja);
      StringBuilder posturl = new StringBuilder();
      posturl.append(getDMPHost());
      posturl.append(DMPBUG_URL);
      String resultData = doPostJson(posturl.toString(), param.toJSONString(), accessToken);
      JSONObject jo = JSONObject.parseObject(resultData, JSONObject.class);
      // success arrives as a string, and parseBoolean treats anything other than a
      // case-insensitive "true" as false. On failure the server's stack field is logged.
      result.setSuccess(Boolean.parseBoolean(jo.getString("success")));
      result.setMessage(jo.getString("message"));
      if (!result.isSuccess()) {
        log.error(jo.getString("stack"));
      }
      // Read even after a failed post. A missing data array makes size() throw, and the catch
      // below turns that into a failed result. The bug code is the number of the first returned
      // entry.
      JSONArray bugDatas = jo.getJSONArray("data");
      if (bugDatas.size() > 0)
      {
        JSONObject bugInfo = bugDatas.getJSONObject(0);
        
        result.setBugCode(bugInfo.getString("number"));
      }
    }
    catch (Exception e)
    {
      log.info(e.getMessage(), e);
      result.setSuccess(false);
      result.setMessage(e.getMessage());
    }
    return result;
  }
  
  /**
   * First posts the app id, secret, tenant and account to get an app token, then posts that token
   * with the user and login type "2" to get the access token. A missing or empty app token raises
   * KDException. The login response is used without checks, so a missing data object raises a
   * NullPointerException to the caller.
   */
  public String getAccessToken()
    throws Exception
  {
    String token_param = "{\"appId\": \"" + getDMPAPPID() + "\"," + "\"appSecuret\": \"" + getDMPAppSecuret() + "\"," + "\"tenantid\": \"" + getDMPTenantID() + "\"," + "\"accountId\": \"" + getDMPAccountID() + "\"," + "\"language\": \"zh_CN\"}";
    
    // No access token exists yet, so the access_token header is sent empty for both steps.
    String token_result = doPostJson(getDMPHost() + TOKEN_URL, token_param, "");
    
    TokenResult tokenResult = JSONObject.parseObject(token_result, TokenResult.class);
    if ((tokenResult.getData() == null) || (tokenResult.getData().getApp_token() == null) || (StringUtils.isEmpty(tokenResult.getData().getApp_token()))) {
      throw new KDException(BosErrorCode.methodInvocation, new Object[] { "no accessToken returned" });
    }
    String appToken = tokenResult.getData().getApp_token();
    String accessToken_param = "{\"apptoken\": \"" + appToken + "\"," + "\"user\": \"" + getDMPUSER() + "\"," + "\"logintype\": \"2\"," + "\"appSecuret\": \"" + getDMPAppSecuret() + "\"," + "\"tenantid\": \"" + getDMPTenantID() + "\"," + "\"accountId\": \"" + getDMPAccountID() + "\"," + "\"language\": \"zh_CN\"}";
    
    String accessToken_result = doPostJson(getDMPHost() + LOGIN_URL, accessToken_param, "");
    LoginResult accessData = JSONObject.parseObject(accessToken_result, LoginResult.class);
    
    return accessData.getData().getAccess_token();
  }
  
  /**
   * Creates a new client per call that honours JVM proxy and SSL system properties and the
   * timeouts above. The status code is not inspected, so any response body is returned as UTF-8
   * text. The response and client are closed in all cases, and a failure while closing is only
   * logged.
   */
  public String doPostJson(String url, String json, String accessToken)
    throws Exception
  {
    CloseableHttpClient httpClient = HttpClientBuilder.create().useSystemProperties().setDefaultRequestConfig(RequestConfig.custom().setConnectionRequestTimeout(HTTP_REQUEST_TIMEOUT).setConnectTimeout(HTTP_CONNECTION_TIMEOUT).build()).build();
    
    CloseableHttpResponse response = null;
    
    String resultString = "";
    try
    {
      HttpPost httpPost = new HttpPost(url);
      
      httpPost.addHeader("Content-Type", "application/json");
      
      httpPost.addHeader("access_token", accessToken);
      StringEntity entity = new StringEntity(json, "UTF-8");
      httpPost.setEntity(entity);
      
      response = httpClient.execute(httpPost);
      
      resultString = EntityUtils.toString(response.getEntity(), "utf-8");
    }
    catch (Exception e)
    {
      throw e;
    }
    finally
    {
      try
      {
        if (response != null) {
          response.close();
        }
        httpClient.close();
      }
      catch (IOException e)
      {
        log.error(e.getMessage(), e);
      }
    }
    return resultString;
  }
  
  /**
   * Queries the module list with the filter modulecode EQ appid and selects id, number and useorg.
   * The request body is an empty JSON object. It returns the id of the first row, or marks the
   * result failed with a message naming appid and returns null.
   */
  private String getModuleID(String appid, String accessToken, CreateBugResult result)
    throws Exception
  {
    StringBuilder posturl = new StringBuilder();
    posturl.append(getDMPHost());
    // QUERY_MODULEID has no leading slash, so one is added unless the host already ends with '/'.
    if (posturl.charAt(posturl.length() - 1) != '/') {
      posturl.append('/');
    }
    posturl.append(QUERY_MODULEID);
    
    posturl.append("?select=id,number,useorg&detailquery=true&filter=modulecode%20EQ%20");
    // appid is appended unencoded after the already-encoded filter text, for example
    // "...modulecode%20EQ%20bos".
    posturl.append(appid);
    JSONObject param = new JSONObject();
    String moduleResult = doPostJson(posturl.toString(), param.toJSONString(), accessToken);
    JSONObject jo = JSONObject.parseObject(moduleResult, JSONObject.class);
    if (jo != null)
    {
      JSONObject data = (JSONObject)jo.get("data");
      if (data != null)
      {
        // A response with data but no rows makes size() throw. The exception propagates to
        // createBugs, which reports it as a failure.
        JSONArray returnData = (JSONArray)data.get("rows");
        if (returnData.size() > 0) {
          return ((JSONObject)returnData.get(0)).get("id").toString();
        }
      }
    }
    result.setSuccess(false);
    result.setMessage(String.format(ResManager.loadKDString("未找到应用对应的模块,模块简码:%s", "DevopsMsgHandler_3", "bos-mservice-form", new Object[0]), new Object[] { appid }));
    
    return null;
  }
}
