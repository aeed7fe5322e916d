package kd.bos.service.upgrade.deploy;

import java.util.List;
import java.util.Map;

import kd.bos.db.DBRoute;

/**
 * 实现方式
 */
interface IBatchExcutor {
	
	/**
	 * 执行批量插入
	 * @param taskId 
	 * @param fullVer
	 * @param sqlList sql信息及参数
	 * @param dbRoute 数据库路由
	 */
	void batchInsert(long taskId, String fullVer, List<Map<String, Object>> sqlList, DBRoute dbRoute);

}
