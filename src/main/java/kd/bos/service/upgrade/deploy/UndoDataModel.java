/*
 * Undoes an app's deployment by rerunning its script step. checkVer gates the run on two version
 * checks. deployByAppId gathers the app's existing script records and passes them, with the
 * category, through undoScript to the inherited deployScript, then sets progress to 1.
 */
package kd.bos.service.upgrade.deploy;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.service.upgrade.AbsractVersion;
import kd.bos.service.upgrade.entity.DeployAppInfo;
import kd.bos.service.upgrade.entity.DeployCategory;
import kd.bos.service.upgrade.entity.DeployLog;
import kd.bos.service.upgrade.entity.DeployResult;
import kd.bos.service.upgrade.entity.DeployScriptInfo;

/**
 * 撤销部署的数据模型
 */
public class UndoDataModel extends DeplayDataModelBase{
	
	@Override
	public boolean checkVer(AbsractVersion deployingVer) {
		// Both checks must pass; because of &&, checkRely is not called when checkUndoVer fails.
		if (deployingVer.checkUndoVer() && deployingVer.checkRely()) {
			return true;
		}
		return false;
	}
	
	@Override
	public void deployByAppId(DeployAppInfo appInfo, DeployResult result, int category) throws IOException {

		// 本次部署的版本
		String fullVer = String.format("%s.%s", appInfo.getVer(), appInfo.getDeployInfo().getIteration());
		DeployLog.info(appInfo.getPkgId(), fullVer, DeployCategory.Package, String.format("begin undo app %s  ...", appInfo.getName()));
		
		// 2.查询所有的脚本执行记录[是否执行加上]
		List<String> existSqlFile = new ArrayList<>(10);
		// The record lookup runs only when the app has scripts or XML files; otherwise an empty
		// list goes to undoScript.
		if (!appInfo.getScriptInfoList().isEmpty() || !appInfo.getXmlFileList().isEmpty()) {
			long start = new Date().getTime();
			existSqlFile.addAll(DeployScriptInfo.existScript(appInfo));
			long end = new Date().getTime();
			long cost = end - start;
			DeployLog.info(appInfo.getPkgId(), fullVer, DeployCategory.Dym,
					String.format(ResManager.loadKDString("查询应用%1$s下脚本执行记录耗时:%2$s.", "UndoDataModel_0",
							"bos-mservice-form"), appInfo.getName(), cost));
		}
		// 1.处理脚本
		undoScript(appInfo, category, result, existSqlFile);

		// Progress is set to 1 only after undoScript returns; an IOException from it skips this
		// and the closing log line.
		appInfo.setProgVal(new BigDecimal(1));
		DeployLog.info(appInfo.getPkgId(), fullVer, DeployCategory.Package, String.format("end undo app %s.", appInfo.getName()));
	}

	private void undoScript(DeployAppInfo appInfo, int category, DeployResult result, List<String> existSqlFile) throws IOException {
		// 2.处理数据脚本
		deployScript(appInfo, category, result, existSqlFile);
	}
}
