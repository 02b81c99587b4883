/*
 * Runs a script block under a request context built for a chosen user and restores the caller's
 * context afterwards. analyze parses the statement into an options map and an optional body and
 * wraps them in a WithContextEvaluator. At run time, eval evaluates the options, builds a copy of
 * the current context that uses the user record named by userId, installs it, evaluates the body,
 * and reinstates the saved context in a finally block.
 */
package kd.isc.iscb.platform.core.fn.ext;

import java.util.Map;

import javax.script.ScriptContext;
import javax.script.ScriptException;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.lang.Lang;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.util.ContextUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.Util;
import kd.isc.iscb.util.script.analyzer.expr.MapConstructor;
import kd.isc.iscb.util.script.core.Constructor;
import kd.isc.iscb.util.script.core.Evaluator;
import kd.isc.iscb.util.script.core.LiteralBuilder;
import kd.isc.iscb.util.script.core.NotExpression;
import kd.isc.iscb.util.script.core.Statement;
import kd.isc.iscb.util.script.core.StatementBuilder;
import kd.isc.iscb.util.script.core.StatementEnd;
import kd.isc.iscb.util.script.core.StatementStart;
import kd.isc.iscb.util.script.feature.control.advanced.DebuggableContainer;
import kd.isc.iscb.util.script.feature.control.loop.For;

/*
 * 类WithContext：以指定用户（可选组织、语言）的请求上下文执行语句体，执行完毕后恢复原上下文。<br>
 */
public class WithContext implements Constructor, StatementStart, StatementEnd, NotExpression {
	@Override
	public String toString() {
		return name();
	}

	@Override
	public String name() {
		return "WithContext";
	}

	@Override
	public StatementBuilder getStatementBuilder() {
		return null;
	}

	@Override
	public LiteralBuilder getLiteralBuilder() {
		return null;
	}

	@Override
	public Object analyze(Statement statement, Position pos) throws ScriptException {
		// Element 0 must be the options map literal, because it is cast directly to
		// MapConstructor.
		MapConstructor options = (MapConstructor) Util.getElement(statement, pos, 0);

		Object body, next = null;
		// Operand 1 becomes the body and the following statement only when the statement has more
		// than two elements; otherwise the evaluator is built with a null body.
		if (statement.length() > 2) {
			Object tmp = pos.getOperand(statement, 1);
			body = For.createBody(statement, pos, tmp);
			next = For.handleNextStatement(statement, pos, tmp);
		} else {
			body = null;
		}
		Evaluator eva = createEvaluator(options, body, statement.line());
		return For.handleReturns(statement, next, eva);
	}

	private Evaluator createEvaluator(MapConstructor options, Object body, int line) {
		return new WithContextEvaluator(options, body, line);
	}

	private static final class WithContextEvaluator extends DebuggableContainer implements Evaluator {
		private final MapConstructor options;

		private WithContextEvaluator(MapConstructor options, Object body, int line) {
			super(body, line);
			this.options = options;
		}

		@Override
		public Object eval(ScriptContext ctx) {
			// The caller's context is saved so the finally block can reinstate it whether the body
			// returns or throws. The replacement is made inside the try, so a failure while
			// loading the user also ends with the saved context in place.
			RequestContext current = RequestContext.get();
			try {
				replaceRequestContext(options.eval(ctx), current);
				return Util.eval(ctx, super.getBody(ctx));
			} finally {
				RequestContextCreator.restoreForMQ(current);
			}
		}

		private void replaceRequestContext(Map<?, ?> options, RequestContext current) {
			RequestContext dup = copyRequestContext(options, current);
			RequestContextCreator.restoreForMQ(dup);
		}

		/**
		 * The user step comes first because it creates the new context and may set an org from the
		 * user record. The orgId and lang options are applied after it, so they override only when
		 * they are given.
		 */
		private RequestContext copyRequestContext(Map<?, ?> options, RequestContext current) {
			long userId = checkRequestContextOptions(options);
			RequestContext dup = setUserInfo(current, userId);
			setOrgId(dup, D.l(options.get("orgId")));
			setLang(dup, D.s(options.get("lang")));
			return dup;
		}

		private long checkRequestContextOptions(Map<?, ?> options) {
			long userId = D.l(options.get("userId"));
			// A userId that reads as 0 stops the block before any context is switched.
			if (userId == 0)
				throw new IscBizException(ResManager.loadKDString("必须指定用户ID（userId）。", "WithContext_0",
						"isc-iscb-platform-core", new Object[] {}));
			return userId;
		}

		private void setLang(RequestContext dup, String lang) {
			if (lang != null) {
				dup.setLang(Lang.valueOf(lang));
			}
		}

		private void setOrgId(RequestContext dup, long orgId) {
			if (orgId != 0) {
				dup.setOrgId(orgId);
			}
		}

		/**
		 * The account, tenant, trace id, tenant code and user agent are carried over from the
		 * current context, while the name, user type, open id and uid come from the bos_user
		 * record.
		 */
		private RequestContext setUserInfo(RequestContext current, long userId) {
			DynamicObject info = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
			RequestContext dup = ContextUtil.createRequestContext(current.getAccountId(), current.getTenantId(),
					String.valueOf(userId), info.getString("name"));
			dup.setTraceId(current.getTraceId());
			dup.setTenantCode(current.getTenantCode());
			dup.setUserAgent(current.getUserAgent());
			dup.setUserType(info.getString("usertype"));
			dup.setUserOpenId(info.getString("useropenid"));
			dup.setUid(String.valueOf(userId));
			// Each entry not flagged as part-time overwrites the org id, so the last such entry
			// wins. For entries A (main), B (part-time) and C (main), the org ends as C's dpt_id.
			for (DynamicObject entry : info.getDynamicObjectCollection("entryentity")) {
				if (!entry.getBoolean("ispartjob")) {
					dup.setOrgId(entry.getLong("dpt_id"));
				}
			}
			return dup;
		}

		@Override
		public String toString() {
			return new StringBuilder().append("WithContext(").append(options).append(')').append(super.directGetBody())
					.toString();
		}
	}
}
