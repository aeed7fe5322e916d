package kd.bos.service.upgrade;

/**
 * 扩展 jar 热部署服务
 */
public interface JarDeployService {

	/**
	 * @param deployInfo json：tenant、accountid、opType（deploy/init/clear/disable/enable），deploy 时还有 isv、app、args（每项含 url）
	 * @return 部署结果 json：success、error、data
	 */
	String deployJar(String deployInfo);
}
