/*
 * Delivers trigger events to EventDispatcher. When the batch's first record names a user different
 * from the current context user, the dispatch runs in a request context built for that user. The
 * original context is restored afterward.
 */
package kd.isc.iscb.platform.core.connector.self;

import java.sql.Connection;
import java.util.Collection;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.isc.iscb.platform.core.connector.self.triggerhandler.EventDispatcher;
import kd.isc.iscb.platform.core.util.ContextUtil;
import kd.isc.iscb.util.connector.DataPusher;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Pair;

public class SelfEventPusher implements DataPusher {

	@Override
	public void push(Connection cn, String isc_hub, String trigger_type, String trigger_id, Collection<Map<String, Object>> values) {
		Pair<String, String> user = getBizUser(values);
		RequestContext ctx = RequestContext.get();
		if (user != null && !Objects.equals(ctx.getUserId(), user.getKey())) {
			RequestContext biz = ContextUtil.createRequestContext(ctx.getAccountId(), ctx.getTenantId(), user.getKey(), user.getValue());
			// The finally block puts the caller's context back even if the dispatch throws.
			try {
				RequestContextCreator.restoreForMQ(biz);
				EventDispatcher.dispatch(trigger_type, D.l(trigger_id), values);
			} finally {
				RequestContextCreator.restoreForMQ(ctx);
			}
		} else {
			EventDispatcher.dispatch(trigger_type, D.l(trigger_id), values);
		}
	}

	/**
	 * Only the first record is read. An empty batch returns null, so the dispatch runs in the
	 * current context.
	 */
	private Pair<String, String> getBizUser(Collection<Map<String, Object>> values) {
		if (values.isEmpty()) {
			return null;
		}
		Map<String, Object> map = values.iterator().next();
		return new Pair<>(D.s(map.get("#UESR_ID")), D.s(map.get("#USER_NAME")));
	}

}
