/*
 * Pairs each diagram transition category with the parser that reads its settings and the engine
 * Transition.Type it becomes: Normal maps to NORMAL and Compensation maps to COMPENSATION.
 */
package kd.isc.iscb.platform.core.sf.parser;

import kd.isc.iscb.platform.core.sf.parser.t.CompensationTransitionParser;
import kd.isc.iscb.platform.core.sf.parser.t.NormalTransitionParser;
import kd.isc.iscb.util.flow.core.Transition;

/**
 * 流程图中连线的类别
 */
public enum TransitionCategory {
	/** 普通连线：节点成功后按条件转移 */
	Normal {
		@Override
		public TransitionParser getParser() {
			// A fresh parser is built on every call; none is cached.
			return new NormalTransitionParser();
		}

		@Override
		public Transition.Type getType() {
			return Transition.Type.NORMAL;
		}
	},
	/** 补偿连线：节点失败时转移 */
	Compensation {
		@Override
		public TransitionParser getParser() {
			return new CompensationTransitionParser();
		}

		@Override
		public Transition.Type getType() {
			return Transition.Type.COMPENSATION;
		}
	};

	public abstract TransitionParser getParser();

	public abstract Transition.Type getType();
}
