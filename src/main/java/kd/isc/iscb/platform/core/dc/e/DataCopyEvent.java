/*
 * Reports row and task outcomes of a data copy run to configured listeners. Raising a Type first
 * hands the outcome to the param's message senders and logs a trigger event. It then builds one
 * payload map and passes it to each DataCopyEvent the param lists for that type. Each event's
 * Consumer picks the source, target or this-system connection and raises the named handler through
 * that connection's factory. The task-level types dispose the param once handlers have run, so
 * nothing should use the param after them.
 */
package kd.isc.iscb.platform.core.dc.e;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.ischub.EventUtil;
import kd.isc.iscb.platform.core.dc.DataCopyTask;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.io.Counter;
import kd.isc.iscb.util.misc.Json;

/**
 * Pairs the system whose connection receives the event with the handler name passed to it.
 */
public class DataCopyEvent {

	private Consumer consumer;
	private String handler;

	public DataCopyEvent(Consumer consumer, String handler) {
		this.consumer = consumer;
		this.handler = handler;
	}

	public Consumer getConsumer() {
		return consumer;
	}

	public String getHandler() {
		return handler;
	}

	public enum Consumer {
		SourceSystem {
			@Override
			protected ConnectionWrapper getConnection(DataCopyParam param) {
				return param.getSourceConnection();
			}
		},
		TargetSystem {
			@Override
			protected ConnectionWrapper getConnection(DataCopyParam param) {
				return param.getTargetConnection();
			}
		},
		ThisSystem {
			@Override
			protected ConnectionWrapper getConnection(DataCopyParam param) {
				return param.getThisConnection();
			}
		};

		protected abstract ConnectionWrapper getConnection(DataCopyParam param);

		/**
		 * Errors are logged and swallowed here, so one failing handler neither stops the remaining
		 * handlers in the loop nor the copy task.
		 */
		protected void raiseEvent(DataCopyParam param, String handler, Map<String, Object> data) {
			try {
				ConnectionWrapper cn = getConnection(param);
				cn.getFactory().raiseEvent(cn, handler, data);
			} catch (Throwable error) {
				DataCopyTask.saveErrorLog(param, error, null, null);
			}
		}
	}

	public enum Type {

		OnRowSuccess {
			@Override
			protected void innerDispose(DataCopyParam param) {
				// do nothing
			}
		},
		OnRowFailed {
			@Override
			protected void innerDispose(DataCopyParam param) {
				// do nothing
			}
		},
		OnTaskSuccess {
			@Override
			protected void innerDispose(DataCopyParam param) {
				param.dispose();
			}
		},
		OnTaskFailed {
			@Override
			protected void innerDispose(DataCopyParam param) {
				param.dispose();
			}
		};

		/**
		 * A null src marks a task-level event, so counters are added instead of row data. For
		 * example, OnTaskSuccess with both maps null yields event, trigger_id, trigger_number,
		 * task_id, the optional task_number and the four counts.
		 */
		private Map<String, Object> getMessageData(DataCopyParam param, Map<String, Object> src, Map<String, Object> tar, Throwable error) {
			Map<String, Object> data = new LinkedHashMap<>(16);

			data.put("event", name());

			/**
			 * the action is taken from the target data, which carries it as '$action'
			 */
			if (tar != null) {
				data.put("action", D.s(tar.get("$action")));
			}

			if (src != null) {
				data.put("source_id", src.get(param.getSourcePrimaryKey()));
				data.put("source_selector", getSelector(src, param.getSourceJudgeFields()));
				Map<String, Object> srcData = cloneMapWithoutEntryVals(src);
				data.put("src_data", srcData);
			}

			// Target id, selector and data are sent only when there is no error.
			if (tar != null && error == null) {
				data.put("target_id", tar.get(param.getTargetPrimaryKey()));
				data.put("target_selector", getSelector(tar, param.getJudgeFields()));
				Map<String, Object> tarData = cloneMapWithoutEntryVals(tar);
				data.put("tar_data", tarData);
			}
			DynamicObject t = param.getTrigger();
			data.put("trigger_id", t.get("id"));
			data.put("trigger_number", t.get("number"));
			data.put("task_id", param.getExecutionId());
			if (param.getExecution() != null) {
				data.put("task_number", param.getExecution().getString("number"));
			}

			if (src == null) {
				Counter c = param.getCounter();
				data.put("total_count", c.getTotalCount());
				data.put("success_count", c.getSuccessCount());
				data.put("failed_count", c.getFailedCount());
				data.put("ignored_count", c.getIgnoredCount());
			}

			if (error != null) {
				data.put("error", Json.wrap(error));
			}
			return data;
		}

		/**
		 * Keeps the order of the judge fields; a field missing from the bill maps to null.
		 */
		private Map<String, Object> getSelector(Map<String, Object> bill, List<String> fields) {
			Map<String, Object> selector = new LinkedHashMap<>(fields.size());
			for (String field : fields) {
				selector.put(field, bill.get(field));
			}
			return selector;
		}

		public void raiseEvent(DataCopyParam param, Map<String, Object> src, Map<String, Object> tar, Throwable error) {
			//发送数据迁移同步消息
			sendMessage(param, src, tar, error);

			//记录触发事件日志
			EventUtil.saveDcTriggerEventLog(this, param, src, tar, error);

			List<DataCopyEvent> handlers = param.getEventHandlers(this);
			try {
				// Returning here still runs the finally block, so task-level events dispose the
				// param even with no handlers.
				if (handlers.isEmpty()) {
					return;
				}
				Map<String, Object> data = getMessageData(param, src, tar, error);
				for (DataCopyEvent e : handlers) {
					e.consumer.raiseEvent(param, e.handler, data);
				}
			} catch (Throwable e) {
				// Failures from the param's lookups, building the payload or a handler are logged
				// here. Failures from sendMessage or the trigger event log above are not caught
				// and skip the dispose step.
				DataCopyTask.saveErrorLog(param, e, null, null);
			} finally {
				innerDispose(param);
			}
		}

		private void sendMessage(DataCopyParam param, Map<String, Object> src, Map<String, Object> tar, Throwable error) {
			for (DataCopyMessageSender handler : param.getMessageHandlers(this)) {
				handler.sendMessage(this, src, tar, error);
			}
		}

		protected abstract void innerDispose(DataCopyParam param);


		@Override
		public String toString() {
			// Same as the enum name, which is also what getMessageData sends as the event.
			return super.toString() ;
		}
	}

	// shallow copy that leaves out list values (entry rows)
	private static Map<String,Object> cloneMapWithoutEntryVals(Map<String,Object> data){
		// List values are left out, so rows of entries are not sent. Other values, including
		// nested maps, are shared with the source map rather than copied.
		Map<String,Object> cloneMap = new HashMap<String,Object>(data.size());
		for(Map.Entry<String,Object> entry : data.entrySet()) {
			if(!(entry.getValue() instanceof List<?>)) {
				cloneMap.put(entry.getKey(), entry.getValue());
			}
		}
		
		return cloneMap;
	}

	
}
