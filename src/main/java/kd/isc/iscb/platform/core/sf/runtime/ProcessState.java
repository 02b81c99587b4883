/*
 * Lifecycle states of a process instance, whose names are stored in the record's state field.
 * isClosed is true only for Complete and Terminated, so Failed, Ignored and Interrupted still
 * count as open.
 */
package kd.isc.iscb.platform.core.sf.runtime;

public enum ProcessState {
	Created {
		@Override
		public boolean isClosed() {
			return false;
		}
	},
	Waiting {
		@Override
		public boolean isClosed() {
			return false;
		}
	},
	Running {
		@Override
		public boolean isClosed() {
			return false;
		}
	},
	Failed {
		@Override
		public boolean isClosed() {
			return false;
		}
	},
	Complete {
		@Override
		public boolean isClosed() {
			return true;
		}
	},
	Terminated {
		@Override
		public boolean isClosed() {
			return true;
		}
	},
	Ignored {
		@Override
		public boolean isClosed() {
			return false;
		}
	},
	Interrupted {
		@Override
		public boolean isClosed() {
			return false;
		}
	};

	public abstract boolean isClosed();
}
