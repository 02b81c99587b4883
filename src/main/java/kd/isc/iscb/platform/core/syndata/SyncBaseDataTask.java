/*
 * Starts and runs automatic mapping for a value conversion rule loaded from isc_value_conver_rule.
 * Both entry points first call getAndCheck, which refuses to go on while an isc_sync_data_log row
 * for the rule has status 0 or 1. createMapJob returns a MapDataJob for the caller to submit,
 * while autoMapData submits one to JobEngine itself. doAutoMapping moves a new log to status 1,
 * then to 2 on success or 3 on failure, and records the error before rethrowing it.
 */
package kd.isc.iscb.platform.core.syndata;

import java.sql.SQLException;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.StringUtil;

public class SyncBaseDataTask {

	private static Log logger = LogFactory.getLog(SyncBaseDataTask.class);

	public static Job createMapJob(long id) {
		DynamicObject converRule = getAndCheck(id);
		String title = 
				String.format(ResManager.loadKDString("执行自动映射：值转换规则(%s)","SyncBaseDataTask_3","isc-iscb-platform-core",new Object[0]),converRule.getString("number"));
		return new MapDataJob(id, title);
	}

	public static void autoMapData(long id) throws SQLException {
		DynamicObject converRule = getAndCheck(id);
		String title = 
				String.format(ResManager.loadKDString("执行自动映射：值转换规则(%s)","SyncBaseDataTask_3","isc-iscb-platform-core",new Object[0]),converRule.getString("number"));
    	
    	MapDataJob job = new MapDataJob(id, title);
    	JobEngine.submit(job);
	}

	public static DynamicObject getAndCheck(long id) {
		DynamicObject converRule = BusinessDataServiceHelper.loadSingle(Long.valueOf(id), "isc_value_conver_rule");
    	// A log of this rule still in status 0 or 1 counts as a mapping already in progress.
    	QFilter qFilter = new QFilter("mapping_rule", "=", id);
    	qFilter.and("status", "in", new String[]{"0","1"});
    	DynamicObject lastlog = BusinessDataServiceHelper.loadSingle("isc_sync_data_log", "id", new QFilter[]{qFilter});
    	if(lastlog!=null){
    		// The message names the rule by its name, while job titles use its number.
    		throw new IscBizException(String.format(ResManager.loadKDString("自动匹配任务[%s]已经在执行中","SyncBaseDataTask_4","isc-iscb-platform-core",new Object[0]),converRule.getString("name")));
    	}
    	return converRule;
	}

	public static void doAutoMapping(DynamicObject converRule, ProgressCache progress) {
		DynamicObject log = SynDataUtil.initLog(converRule.getLong("id"), "mapping_rule");
		try{
			// Status 1 is written before mapping begins, so getAndCheck rejects a new start for
			// this rule until status 2 or 3 is set.
			SynDataUtil.updateStatus(log, "1");
			MapDataUtil.autoMapData(converRule, log, progress);
			SynDataUtil.updateStatus(log, "2");
		}catch(Exception e){
			logger.warn("匹配值转换数据出错：", e);
			// message_tag keeps the full error text, and message keeps at most its first 200
			// characters.
			String s = StringUtil.toString(e);
			log.set("message", trim(s));
			log.set("message_tag", s);
			SynDataUtil.updateStatus(log, "3");
			progress.setErr(e);
			// The exception is rethrown only after status 3 is saved, so the failure still reaches
			// the caller and the log does not stay in status 1.
			throw D.e(e);
		}
	}

	/**
	 * Null and strings of 200 characters or fewer come back unchanged; a 350-character trace keeps
	 * characters 0 to 199.
	 */
	private static String trim(String s) {
		if(s != null && s.length() > 200){
			s = s.substring(0, 200);
		}
		return s;
	}

}
