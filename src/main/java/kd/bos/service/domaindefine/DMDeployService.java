package kd.bos.service.domaindefine;

/**
 * 领域模型部署服务：按部署信息导入领域模型 zip 包
 */
public interface DMDeployService {

	/**
	 * @param deployInfo json：tenant、accountid、args（每项含 url）
	 * @return 部署结果 json：success、error
	 */
	String deploy(String deployInfo);
}
