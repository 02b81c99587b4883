/*
 * Writes synchronisation progress into an application cache named ISCB_SYNC_ plus the object id,
 * which also holds the log id. The startprogress entry controls it: while it is absent, refresh
 * only returns the index, and the value false makes refresh return -1 to ask for a stop.
 * notifyError sets false along with an error text and progress 100.
 */
package kd.isc.iscb.platform.core.syndata;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.isc.iscb.platform.core.meta.SyncProgressRefresher;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.StringUtil;

public class SyncDataProgressRefresher extends SyncProgressRefresher {
	private static Log logger = LogFactory.getLog(SyncDataProgressRefresher.class);

	private IAppCache cache;

	public SyncDataProgressRefresher(String id,Object logId) {
		if (StringUtil.isEmpty(id)){
			throw new IscBizException(ResManager.loadKDString("对象id不能为空","SyncDataProgressRefresher_0","isc-iscb-platform-core",new Object[0]));
		}
		cache = AppCache.get("ISCB_SYNC_" + id);
		cache.put("log_id",logId);
	}

	@Override
	public int refresh(int index, int total) {
		try{
			if (cache.get("startprogress", String.class)==null){
				return index;
			}
			//计算进度百分比
			float value = Math.min(100, (index+1)*100.0f / (total + 1));
			String progress = getNumberFormatter().format(value);
			// 更新进度
			cache.put("progress", progress);
			
			// 结束
			if (this.isStop()){
				// -1 asks the caller to stop, and it is returned only after the latest progress
				// has been written.
				return -1;
			}
		}catch(Throwable e){
			// Any failure is logged and not rethrown, so refresh then returns the index.
			logger.warn(e);
		}
		return index;
	}

	@Override
	public void reset() {
	}

	@Override
	protected boolean isStop(){
		String startProgress = cache.get("startprogress", String.class);
		return !StringUtils.isBlank(startProgress) && "false".equals(startProgress);
	}
	
	@Override
	public void notifyError() {
		cache.put("text", ResManager.loadKDString("同步出现异常!","SyncDataProgressRefresher_1","isc-iscb-platform-core",new Object[0]));
		cache.put("startprogress", "false");
		cache.put("progress","100");
	}
}
