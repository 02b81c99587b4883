/*
 * Implements the script Logger by sending every level through one log method, which writes to the
 * platform log. The level appears only inside the text, because every entry is written at info
 * level. Each entry is the thread name, a colon, the type, a comma and the current timestamp, then
 * the message on a new tab-indented line. When a throwable is given, its text follows on another
 * line.
 */
package kd.isc.iscb.platform.core.dc;

import java.sql.Timestamp;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.script.misc.log.Logger;

public class IscScriptLogger implements Logger {

	private static final Log logger = LogFactory.getLog(IscScriptLogger.class);

	public void debug(String message) {
		log(Type.Debug, message);
	}

	public void debug(String message, Throwable t) {
		log(Type.Debug, message, t);
	}

	public void error(String message) {
		log(Type.Error, message);
	}

	public void error(String message, Throwable t) {
		log(Type.Error, message, t);
	}

	public void info(String message) {
		log(Type.Info, message);
	}

	public void info(String message, Throwable t) {
		log(Type.Info, message, t);
	}

	@Override
	public void warn(String message) {
		log(Type.Warn, message);
	}

	@Override
	public void warn(String message, Throwable t) {
		log(Type.Warn, message, t);
	}

	public void log(Type type, String message) {
		log(type, message, null);
	}

	public void echo(String message) {
		log(Type.Echo, message, null);
	}

	public void log(Type type, String message, Throwable error) {
		StringBuilder s = new StringBuilder();
		s.append(Thread.currentThread().getName()).append(':').append(type).append(',');
		s.append(new Timestamp(System.currentTimeMillis()));
		s.append("\r\n\t").append(message);
		if (error != null) {
			s.append("\r\n").append(StringUtil.toString(error));
		}
		// All types, including Error and Debug, go out at info, so a platform logger filtered
		// above info drops them all.
		logger.info(s.toString());
	}
}
