/*
 * Represents a duration as separate hour, minute, second and millisecond counts. Scripts build it
 * through FUNCTION, and it is converted to milliseconds when added to dates.
 */
package kd.isc.iscb.util.script.feature.tool.date;

import javax.script.ScriptContext;

import kd.isc.iscb.util.script.Util;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * 时间长度（时、分、秒、毫秒）。脚本函数 TimeSpan(时, 分, 秒, 毫秒) 创建，参数可省略后部。
 */
public class TimeSpan {
	public static final NativeFunction FUNCTION = new NativeFunction() {
		@Override
		public String name() {
			return "TimeSpan";
		}

		@Override
		public Object call(ScriptContext ctx, Object[] args) {
			long[] v = new long[4];
			// Missing trailing arguments stay 0, and arguments past the fourth are ignored;
			// TimeSpan(1, 30) fills [1, 30, 0, 0].
			for (int i = 0; i < 4 && i < args.length; i++) {
				v[i] = Util.toNumber(args[i]).longValue();
			}
			return new TimeSpan(v[0], v[1], v[2], v[3]);
		}
	};

	private final long hours;
	private final long minutes;
	private final long seconds;
	private final long millis;

	public TimeSpan(long hours, long minutes, long seconds, long millis) {
		this.hours = hours;
		this.minutes = minutes;
		this.seconds = seconds;
		this.millis = millis;
	}

	public long getHours() {
		return hours;
	}

	public long getMinutes() {
		return minutes;
	}

	public long getSeconds() {
		return seconds;
	}

	public long getMillis() {
		return millis;
	}

	public long toMillis() {
		// Components are not normalized and may exceed their usual range. TimeSpan(1, 30) gives
		// ((1*60 + 30)*60 + 0)*1000 + 0 = 5,400,000.
		return ((hours * 60 + minutes) * 60 + seconds) * 1000 + millis;
	}

	@Override
	public String toString() {
		// Milliseconds appear only when non-zero, for example "1h30m0s" or "0h0m2s500ms".
		return hours + "h" + minutes + "m" + seconds + "s" + (millis == 0 ? "" : millis + "ms");
	}
}
