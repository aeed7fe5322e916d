/*
 * Deploys domain-model packages described by a JSON request holding a tenant, an account id and a
 * list of package URLs. When the tenant or account differs from the current request context, a new
 * context is set for the deployment and the old one is restored afterwards. Each package is read
 * from the attachment file service or over HTTP and imported through DMImportAPI. The import
 * callback clears cached domain model types for imported element rows. The outcome is returned as
 * a JSON DeployResult.
 */
package kd.bos.service.domaindefine;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.domaindefine.DMImportAPI;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.metadata.domainmodel.define.DomainModelTypeFactory;

public class DMDeployServiceImpl implements DMDeployService {

	@Override
	public String deploy(String deployInfo) {
		Map<String, Object> params = SerializationUtils.fromJsonString(deployInfo, Map.class);
		DeployResult result = new DeployResult();
		String tenantId = (String) params.get("tenant");
		String accountId = (String) params.get("accountid");
		// Both tenant and account id must be non-blank; otherwise a failed result is returned and
		// nothing is imported.
		if (!StringUtils.isBlank(tenantId) && !StringUtils.isBlank(accountId)) {
			RequestContext ctxOld = null;
			// ctxOld stays null when the context already matches, so the finally block only
			// restores a context it replaced.
			if (!accountId.equals(RequestContext.get().getAccountId())
					|| !tenantId.equals(RequestContext.get().getTenantId())){
				ctxOld = RequestContext.get();
				RequestContext ctxNew = RequestContext.create();
				// accountId 账套id 必填
				ctxNew.setAccountId(accountId);
				// tenantId 租户id 必填
				ctxNew.setTenantId(tenantId);
				RequestContext.set(ctxNew);
			}
			try {
			List<Map<String, Object>> needs = (List<Map<String, Object>>) params.get("args");
			DMImportAPI api = new DMImportAPI();
			// Packages are imported in list order, and the first failure stops the loop, leaving
			// later packages undeployed.
			for (Map<String, Object> need : needs) {
				String url = (String) need.get("url");
				try(InputStream is = getInputStream(url)) {
					api.importZip(url,
							ResManager.loadKDString("部署", "DMDeployServiceImpl_1", "bos-mservice-form", new Object[0]), is, rows -> {
								//清除领域模型类型缓存
								((List<DynamicObject>) rows).forEach(row -> removeDomainModelCache(row));
							});
				} catch (Exception ex) {
					// The full stack trace, not just the message, is returned to the caller as the
					// error text.
					result.setError(getExceptionStackTraceMessage(ex));
					result.setSuccess(false);
					// 出错后不再部署剩余的包
					break;
				}
			}
			} finally {
			if(ctxOld != null)
				RequestContext.set(ctxOld);
			}
			return SerializationUtils.toJsonString(result);
		} else {
			result.setError(ResManager.loadKDString("请指定合法的租户（tenant）|| 账套（accountid）", "DMDeployServiceImpl_0",
					"bos-mservice-form", new Object[0]));
			result.setSuccess(false);
			return SerializationUtils.toJsonString(result);
		}
	}

	private void removeDomainModelCache(DynamicObject row) {
		// Only rows of type bos_devp_element carry model type ids; all other rows are ignored.
		if (row.getDynamicObjectType().getName().equals("bos_devp_element")) {
			String modelTypeIds;
			// System elements keep their ids in modeltype, others in applynumber.
			if (row.getBoolean("issys")) {
				modelTypeIds = row.getString("modeltype");
			} else {
				modelTypeIds = row.getString("applynumber");
			}

			if (!StringUtils.isBlank(modelTypeIds)) {
				// The ids are comma-separated, so "a,,b" clears a and b and skips the blank entry.
				String[] domainTypeIds = modelTypeIds.split(",");
				for (String domainTypeId : domainTypeIds) {
					if (!StringUtils.isBlank(domainTypeId)) {
						DomainModelTypeFactory.removeCache(domainTypeId);
					}
				}
			}
			
		}
	}

	private String getExceptionStackTraceMessage(Throwable ex) {
		try (StringWriter sw = new StringWriter()) {
			try(PrintWriter writer = new PrintWriter(sw)){
				ex.printStackTrace(writer);
				writer.flush();
				return sw.toString();
			}
		} catch (IOException e) {
			throw new KDException(BosErrorCode.systemError, "error", e);
		}
	}

	/**
	 * A URL with a "path" query parameter is read from the attachment file service; any other URL
	 * is fetched over HTTP.
	 */
	private InputStream getInputStream(String url) throws IOException {
		String path = getParam(url, "path");
		URL urlfile = null;
		HttpURLConnection httpUrl = null;
		InputStream is = null;

		if (StringUtils.isNotBlank(path)) {
			is = FileServiceFactory.getAttachmentFileService().getInputStream(path);
		} else {
			urlfile = new URL(url);
			httpUrl = (HttpURLConnection) urlfile.openConnection();
			httpUrl.connect();
			is = httpUrl.getInputStream();
		}

		return is;
	}

	private String getParam(String url, String name) {
		// With no '?', indexOf returns -1 and substring(0) equals the URL, which signals that
		// there is no query. For "x?path=a.zip&v=1", the query is "path=a.zip&v=1" and name "path"
		// returns "a.zip".
		String params = url.substring(url.indexOf("?") + 1);
		if (url.equals(params)) {
			return null;
		}
		// A value may hold '='; a parameter without '=' has no value.
		for (String param : params.split("&")) {
			String[] keyValue = param.split("=", 2);
			// The first parameter with a matching name wins.
			if (keyValue.length == 2 && keyValue[0].equals(name)) {
				return keyValue[1];
			}
		}
		return null;
	}

	/**
	 * Starts successful and is only marked failed by deploy, which serializes it to JSON.
	 */
	public static class DeployResult implements Serializable {
		private static final long serialVersionUID = 627039829396810062L;

		private boolean success = true;
		private String error;

		public void setSuccess(boolean success) {
			this.success = success;
		}

		public void setError(String error) {
			this.error = error;
		}

		public boolean getSuccess() {
			return this.success;
		}

		public String getError() {
			return this.error;
		}
	}

}
