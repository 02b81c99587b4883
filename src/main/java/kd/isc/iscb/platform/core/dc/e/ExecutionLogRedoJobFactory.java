/*
 * Job factory for the "ExecutionLogRedoJob" type, whose job parameter is a JSON list of log IDs.
 * getParam turns the IDs into strings, and restore parses them back into Long values before
 * building the job.
 */
package kd.isc.iscb.platform.core.dc.e;

import java.util.ArrayList;
import java.util.List;

import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.util.misc.Json;

/**
 * 日志重做任务的类型：任务参数是日志ID列表的 JSON
 */
class ExecutionLogRedoJobFactory implements JobFactory {

	@Override
	public String getType() {
		return "ExecutionLogRedoJob";
	}

	@Override
	public Job restore(String title, String param) {
		return new ExecutionLogRedoJob(parseParam(param));
	}

	static String getParam(List<Object> logIds) {
		// For example, the IDs 101 and 102 become the JSON array ["101","102"], so long IDs
		// survive as text.
		List<String> ids = new ArrayList<String>(logIds.size());
		for (Object id : logIds) {
			ids.add(String.valueOf(id));
		}
		return Json.toString(ids);
	}

	private static List<Object> parseParam(String param) {
		List<?> list = (List<?>) Json.toObject(param);
		List<Object> ids = new ArrayList<Object>(list.size());
		for (Object id : list) {
			// Each element must read as a long, or Long.valueOf throws NumberFormatException.
			ids.add(Long.valueOf(String.valueOf(id)));
		}
		return ids;
	}
}
