/*
 * Runs hot deployment of extension jars for one tenant and account. deployJar parses a JSON
 * request, checks tenant, accountid and opType, sends the request to one handler, and always
 * returns a serialized JarDeployResult rather than throwing. The deploy, enable, disable and clear
 * handlers call ExtJarApi under the target tenant's RequestContext, swapping it in only when it
 * differs from the current one and restoring it afterwards. Deploy downloads each zip from the
 * attachment file service or over HTTP, checks its header and collects the jar entries. Init
 * broadcasts a reset to other nodes and also resets locally.
 */
package kd.bos.service.upgrade;

import com.google.common.base.Splitter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.mq.broadcast.BroadcastService;
import kd.bos.param.ParameterReader;
import kd.bos.upgrade.ExtJarApi;

public class JarDeployServiceImpl implements JarDeployService {

	private static final Log log = LogFactory.getLog(JarDeployServiceImpl.class);

	/**
	 * 热部署结果：是否成功、错误信息及附加数据
	 */
	public static class JarDeployResult implements Serializable {

		private static final long serialVersionUID = 627039829396810062L;
		/**
		 * Defaults to true, so a result on which no error was set serializes as a success; data
		 * stays null until setData is first called.
		 */
		boolean success = true;
		String error;
		HashMap<String, Object> data;

		public void setSuccess(boolean success) {
			this.success = success;
		}

		public void setError(String errorMessage) {
			this.error = errorMessage;
		}

		/**
		 * 合并到已有数据中
		 */
		public void setData(HashMap<String, Object> data) {
			// Merges instead of replacing, so repeated calls add keys, and a later value wins when
			// a key repeats.
			if (this.data == null) {
				this.data = new HashMap<>();
			}
			this.data.putAll(data);
		}

		/**
		 * @return the success
		 */
		public boolean getSuccess() {
			return success;
		}

		/**
		 * @return the error
		 */
		public String getError() {
			return error;
		}

		/**
		 * @return the data
		 */
		public HashMap<String, Object> getData() {
			return data;
		}

	}

	/**
	 * These keys are read from the deployJar request and also written into the MQ message by
	 * notifyDeployJar.
	 */
	private static final String TENANT = "tenant";
	private static final String ACCOUNTID = "accountid";
	

	
	
	public static void notifyDeployJar(String tenantId ,String accountId) {
		
		// The publisher is closed in the finally block, so it is released even when publish
		// throws.
		final MessagePublisher mpb = MQFactory.get().createSimplePublisher("bos", "deploy_jar");
		Map<String, Object> deployInfo = new HashMap<>();
		deployInfo.put(TENANT, tenantId);		
		deployInfo.put(ACCOUNTID, accountId);
		try {
			mpb.publish(deployInfo);
		} finally {
			mpb.close();
		}
	}
	
	
	
	/**
	 * Invoked by name through BroadcastService from doInitDeployJar with (tenantId, accountId), so
	 * its name, static modifier and parameter order must stay in step with that call.
	 */
	public static void resetDeployJar(String tenantId,String accountId) {
		try {
			RequestContext oldctx = RequestContext.get();
			RequestContext ctx = RequestContext.create();
			ctx.setAccountId(accountId);
			ctx.setTenantId(tenantId);
			RequestContext.set(ctx);
			ExtJarApi.reset(accountId);
			// Puts back whatever context the thread had before, or clears it if there was none, so
			// the temporary tenant context does not leak to later work on this thread.
			if(oldctx!=null) {
				RequestContext.set(oldctx);	
			}else {
				RequestContext.set(null);	
			}
			
		} catch (Exception e) {
			log.error(e);
			throw new RuntimeException(e);
		}
	
	}
	
	
	@Override
	public String deployJar(String deployInfo) {

		// opType is declared outside the try so the catch can name it in the brief error message;
		// it stays empty if JSON parsing fails before it is read.
		JarDeployResult result = new JarDeployResult();String opType = "";
		try {

			Map<String, Object> params = SerializationUtils.fromJsonString(deployInfo, Map.class);
			opType = (String) params.get("opType");

			String tenantId = (String) params.get(TENANT);
			String accountId = (String) params.get(ACCOUNTID);
			// Returns at once, so no handler runs when either id is missing or blank.
			if (StringUtils.isBlank(tenantId) || StringUtils.isBlank(accountId)) {
				result.setError(ResManager.loadKDString("请指定合法的租户（tenant）|| 账套（accountid）","JarDeployServiceImpl_0" , "bos-mservice-form" ,new Object[0] ));
				result.setSuccess(false);
				return SerializationUtils.toJsonString(result);
			}
			// A blank opType only sets the error; control falls through to the final
			// serialization.
			if (StringUtils.isBlank(opType)) {
				result.setError(ResManager.loadKDString("未指定操作类型（opType）","JarDeployServiceImpl_1" , "bos-mservice-form" ,new Object[0] ));
				result.setSuccess(false);

			} else {
				// The match is exact and case-sensitive, so "Deploy" goes to the default branch
				// and its value is put into the illegal-type message.
				switch (opType) {
				case "deploy":
					doDeployJar(params);
					break;
				case "init":
					doInitDeployJar(params);
					break;
				case "clear":
					doClearDeployJar(params);
					break;
				case "disable":
					doDisableDeployJar(params);
					break;
				case "enable":
					doEnableDeployJar(params);
					break;
				default:

					result.setError(String.format(ResManager.loadKDString("非法的操作类型：%s","JarDeployServiceImpl_2" , "bos-mservice-form" ,new Object[0] ), opType));
					result.setSuccess(false);
				}
			}

		} catch (Exception e) {
			// Either the full stack trace or a short line such as "TraceId:abc\r\n deployJar
			// deploy error " goes back to the caller, depending on isShowStackTrace.
			result.setError(isShowStackTrace() ? getExceptionStackTraceMessage(e) : getNormalError(opType));
			result.setSuccess(false);

		}

		return SerializationUtils.toJsonString(result);

	}

	private String getNormalError(String opType) {
		RequestContext requestContext = RequestContext.get();
		String msg = "";
		if (requestContext != null) {
			msg = "TraceId:" + requestContext.getTraceId() + "\r\n";
		}
		msg += " deployJar " + opType + " error ";
		return msg;
	}

	/**
	 * The system property wins when it is exactly "true". Otherwise the cached public parameter
	 * "showstacktrace" is cast to Boolean, and an empty cache, a missing key or any failure gives
	 * false.
	 */
	private static boolean isShowStackTrace() {
		String showStackTrace = System.getProperty("exception_showstacktrace");
		if ("true".equals(showStackTrace))
			return true;

		try {
			Map<String, Object> cache = ParameterReader.loadPublicParameterFromCache();
			if (cache.size() <= 0)
				return false;
			Object isShowStackTrace = cache.get("showstacktrace");
			if (isShowStackTrace == null)
				return false;
			return (Boolean) isShowStackTrace;
		} catch (Throwable ex) {
			log.error("获取公共参数失败.", ex);
			return false;
		}
	}

	/**
	 * @param deployInfo
	 * @throws Exception
	 */
	private void doDeployJar(Map<String, Object> deployInfo) throws Exception {

		// Each element of args must carry a "url". Every zip is read before anything is saved, so
		// an exception from one zip aborts the whole deploy and saves none of the jars.
		List<Map<String, Object>> jarZips = (List<Map<String, Object>>) deployInfo.get("args");
		String isv = (String) deployInfo.get("isv");
		String app = (String) deployInfo.get("app");  
		List<Map<String, Object>> lstJarInfo = new ArrayList<>();
 
		for (Map<String, Object> jarZip : jarZips) {
			String url = (String) jarZip.get("url");
			List<Map<String, Object>> lstJarInfoFromZip = readJarFromZip(url,isv,app);
			lstJarInfo.addAll(lstJarInfoFromZip);
		}

		// An archive with no jar entries saves nothing but still reports success.
		if (lstJarInfo.isEmpty()) {
			return;
		}

		String accountId = (String) deployInfo.get(ACCOUNTID);
		String tenantId = (String) deployInfo.get(TENANT); 
		// Saving uses the RequestContext, so a different tenant or account gets a temporary
		// context, which the finally block restores even when save throws.
		if (accountId.equals(RequestContext.get().getAccountId()) && tenantId.equals(RequestContext.get().getTenantId())) {
			ExtJarApi.save(lstJarInfo);
		}else {
			RequestContext ctxOld = RequestContext.get();
			RequestContext ctxNew = RequestContext.create();
			ctxNew.setAccountId(accountId);
			ctxNew.setTenantId(tenantId);
			RequestContext.set(ctxNew);
			try {
				ExtJarApi.save(lstJarInfo);
			} finally {
				RequestContext.set(ctxOld);
			}
		}
			
	}
	
	/**
	 * @param deployInfo
	 * @throws Exception
	 */
	private void doInitDeployJar(Map<String, Object> deployInfo) throws Exception {
		String accountId = (String) deployInfo.get(ACCOUNTID);
		String tenantId = (String) deployInfo.get(TENANT);
		 
		// The broadcast reaches other nodes by class and method name. The direct call right after
		// it resets this node as well.
		BroadcastService.broadcastMessage("kd.bos.service.upgrade.JarDeployServiceImpl", "resetDeployJar" ,new Object[] {tenantId, accountId});  //广播重置
		resetDeployJar(tenantId,accountId);  //执行重置		
	}

	/**
	 * @param deployInfo
	 */
	private void doEnableDeployJar(Map<String, Object> deployInfo) {
		String accountId = (String) deployInfo.get(ACCOUNTID);
		String tenantId = (String) deployInfo.get(TENANT);

		// Uses the same compare, swap and restore pattern as doDeployJar, so the enable applies to
		// the requested account.
		if (accountId.equals(RequestContext.get().getAccountId()) && tenantId.equals(RequestContext.get().getTenantId())) {
			ExtJarApi.enableDeployJar();
		}else {
			RequestContext ctxOld = RequestContext.get();
			RequestContext ctxNew = RequestContext.create();
			ctxNew.setAccountId(accountId);
			ctxNew.setTenantId(tenantId);
			RequestContext.set(ctxNew);
			try {
				ExtJarApi.enableDeployJar();
			} finally {
				RequestContext.set(ctxOld);
			}
		}
	}

	/**
	 * @param deployInfo
	 */
	private void doDisableDeployJar(Map<String, Object> deployInfo) {
		String accountId = (String) deployInfo.get(ACCOUNTID);
		String tenantId = (String) deployInfo.get(TENANT);
		// Same context handling as doEnableDeployJar; only the ExtJarApi call differs.
		if (accountId.equals(RequestContext.get().getAccountId()) && tenantId.equals(RequestContext.get().getTenantId())) {
			ExtJarApi.disableDeployJar();
		}else {
			RequestContext ctxOld = RequestContext.get();
			RequestContext ctxNew = RequestContext.create();
			ctxNew.setAccountId(accountId);
			ctxNew.setTenantId(tenantId);
			RequestContext.set(ctxNew);
			try {
				ExtJarApi.disableDeployJar();
			} finally {
				RequestContext.set(ctxOld);
			}
		}
		
	}

	/**
	 * @param deployInfo
	 */
	private void doClearDeployJar(Map<String, Object> deployInfo) {
		String accountId = (String) deployInfo.get(ACCOUNTID);
		String tenantId = (String) deployInfo.get(TENANT);
		// Same context handling as doEnableDeployJar; only the ExtJarApi call differs.
		if (accountId.equals(RequestContext.get().getAccountId()) && tenantId.equals(RequestContext.get().getTenantId())) {
			ExtJarApi.clear();
		}else {
			RequestContext ctxOld = RequestContext.get();
			RequestContext ctxNew = RequestContext.create();
			ctxNew.setAccountId(accountId);
			ctxNew.setTenantId(tenantId);
			RequestContext.set(ctxNew);
			try {
				ExtJarApi.clear();
			} finally {
				RequestContext.set(ctxOld);
			}
		}
	}

	/**
	 * Turns bytes into lowercase hex with two digits per byte; for example {0x0A, 0xFF} gives
	 * "0aff". A null or empty array gives null.
	 */
	private String bytesToHexString(byte[] src) {
		StringBuilder stringBuilder = new StringBuilder();
		if (src == null || src.length <= 0) {
			return null;
		}
		for (int i = 0; i < src.length; i++) {
			// Java bytes are signed. Without the mask, 0xFF would be -1 and would print as
			// "ffffffff" instead of "ff".
			int v = src[i] & 0xFF;
			String hv = Integer.toHexString(v);
			if (hv.length() < 2) {
				stringBuilder.append(0);
			}
			stringBuilder.append(hv);
		}
		return stringBuilder.toString();
	}

	private List<Map<String, Object>> readJarFromZip(String url, String isv,String app) throws IOException {
		// A "path" query parameter means the zip is stored in the attachment file service; without
		// one, the url itself is fetched over HTTP.
		String path = getParam(url,"path");
		URL urlfile = null;
		HttpURLConnection httpUrl = null;
		List<Map<String, Object>> lstJarInfo = new ArrayList<>();
		InputStream is = null;
		try {
			if(StringUtils.isNotBlank(path))
			{
				is= FileServiceFactory.getAttachmentFileService().getInputStream(path); 
			}else {
				urlfile = new URL(url);
				
				httpUrl = (HttpURLConnection) urlfile.openConnection();
				httpUrl.connect();
				is = httpUrl.getInputStream();
			}
			
			// 校验文件头（zip） begin
			byte[] ft = new byte[4];
			// The first four bytes are checked against the zip local-file-header signature, and
			// the comparison ignores case because bytesToHexString emits lowercase.
			is.read(ft, 0, 4);
			String sft = bytesToHexString(ft);
			if (sft != null
					&& !sft.equalsIgnoreCase("504B0304")) {
				if (httpUrl != null) {
					httpUrl.disconnect();
				}
				throw new RuntimeException(
						String.format(ResManager.loadKDString("热部署文件非法异常，Url=%s","JarDeployServiceImpl_3" , "bos-mservice-form" ,new Object[0] ), url));
			}
			// 校验文件头 end
			safeClose(is);
			if (httpUrl != null) {
				httpUrl.disconnect();
			}
			// 重新打开流，从头读取压缩包
			if(StringUtils.isNotBlank(path))
			{
				is= FileServiceFactory.getAttachmentFileService().getInputStream(path); 
			}else {
				urlfile = new URL(url);
				
				httpUrl = (HttpURLConnection) urlfile.openConnection();
				httpUrl.connect();
				is = httpUrl.getInputStream();
				path = url;
			}
			ZipInputStream zipIn = new ZipInputStream(is);
			ZipEntry zEntry = zipIn.getNextEntry();
			if (zEntry != null) {
				while (null != zEntry) {
					if (!zEntry.isDirectory()) {
						String fileName = zEntry.getName();
						// Makes the separator "/" whatever the platform; on a system whose
						// separator is already "/" this changes nothing.
						fileName = fileName.replace(File.separator, "/");
						// Matches any name ending in "jar". Directories were skipped above, and
						// other files are passed over without being read.
						if (fileName.endsWith("jar")) {
							byte[] jarByte = readJarContent(zipIn);
							// Each map carries the entry name, used for both name and desc, the
							// jar bytes, and the app and isv taken from the request.
							Map<String, Object> jarInfo = new HashMap<>();
							jarInfo.put("name", fileName);
							jarInfo.put("desc", fileName);
							jarInfo.put("jar", jarByte);
							jarInfo.put("app", app);
							jarInfo.put("isv", isv);
							lstJarInfo.add(jarInfo);
						}
					}
					zEntry = zipIn.getNextEntry();
				}
			}
		} finally {
			// Closes the reopened stream and the second connection on both success and failure.
			if (is != null) {
				
				safeClose(is);
				
			}

			if (httpUrl != null) {
				httpUrl.disconnect();
			}
		}

		return lstJarInfo;
	}

	/**
	 * A failure to close is logged and swallowed so it cannot hide the exception being handled.
	 */
	private static void safeClose(InputStream is) {
		if(is != null) {
			try {
				is.close();
			} catch (IOException e) {
				log.error(e);
			}
		}
		
	}

	private byte[] readJarContent(InputStream zipIn) throws IOException {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		try {
			// On a ZipInputStream, read returns -1 at the end of the current entry, so only this
			// entry's bytes are collected.
			int c = zipIn.read();
			while (c >= 0) {
				os.write(c);
				c = zipIn.read();
			}
			return os.toByteArray();
		} finally {
			if (os != null) {
				os.close();
			}
		}
	}

	private String getParam(String url,String name) {
		  String params = url.substring(url.indexOf("?") + 1, url.length());
		  //地址不带参数
		  if (url.equals(params)) {
		   return null;
		  }
		  Map<String, String> split = Splitter.on("&").withKeyValueSeparator("=").split(params);
		  return split.get(name);
		 }

	/**
	 * 下载流文件内部方法
	 * 
	 * @param file 本地文件
	 * @param httpUrl 下载连接
	 * @return boolean true 下载成功 false 下载失败
	 */
	private static boolean downloadStreamFileInner(File file,HttpURLConnection httpUrl) throws IOException {
		boolean success = true;
		try (BufferedInputStream bis = new BufferedInputStream(httpUrl.getInputStream());
			 BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file))) {
			// len starts as the buffer size of 2048 and is then reused for the byte count of each
			// read, so only the bytes actually read are written.
			int len = 2048;
			byte[] b = new byte[len];
			while ((len = bis.read(b)) != -1) {
				bos.write(b, 0, len);
			}
			bos.flush();
		} catch (IOException e) {
			// The flag is set before the IOException is rethrown, so a caller only ever receives
			// true or an exception.
			success=false;
			throw e;
		} 
		return success;
	}

	private String getExceptionStackTraceMessage(Throwable ex) {
		// Prints the full stack trace, causes included, into a string for the error field.
		try (StringWriter sw = new StringWriter(); PrintWriter writer = new PrintWriter(sw)) {
			ex.printStackTrace(writer);
			writer.flush();
			return sw.toString();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

}
