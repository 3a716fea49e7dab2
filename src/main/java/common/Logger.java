/*
 * Thin wrapper over java.util.logging: instances forward to the named logger, the static info
 * formats its message only when show is true, and save logs a warning under the logger named save.
 */
package common;

/**
 * 客户端日志；save记下无法解析的消息。
 */
public class Logger {
	private final java.util.logging.Logger logger;

	private Logger(String name) {
		logger = java.util.logging.Logger.getLogger(name);
	}

	public static Logger getLogger(String name) {
		return new Logger(name);
	}

	public void info(String msg) {
		logger.info(msg);
	}

	public static void info(String tag, boolean show, String format, Object... args) {
		if (show)
			java.util.logging.Logger.getLogger(tag).info(String.format(format, args));
	}

	public void warning(String msg) {
		logger.warning(msg);
	}

	public static void save(String msg) {
		java.util.logging.Logger.getLogger("save").warning("unparsed message: " + msg);
	}
}
