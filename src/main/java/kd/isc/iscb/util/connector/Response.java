/*
 * Carries the result of writing one record: the target id, a result type and entry-row id
 * mappings, or, on failure, a FAILED type with a message. The Throwable constructor flattens the
 * exception's cause chain into that message.
 */
package kd.isc.iscb.util.connector;

import java.util.Map;

/**
 * 写入一条数据的结果：目标中的 id、结果类型、分录行的 id 对照（分录标识 -> id），失败时为错误消息。
 */
public class Response {

	private String id;
	private SaveDataType type;
	private Map<String, String> entryMappings;
	private String errorMessage;

	public Response(String id, SaveDataType type, Map<String, String> entryMappings) {
		this.id = id;
		this.type = type;
		this.entryMappings = entryMappings;
	}

	/**
	 * 失败的结果
	 */
	public Response(String id, String errorMessage) {
		this.id = id;
		this.type = SaveDataType.FAILED;
		this.errorMessage = errorMessage;
	}

	/**
	 * 失败的结果，错误消息取自异常（含原因链）
	 */
	public Response(String id, Throwable error) {
		this(id, toMessage(error));
	}

	private static String toMessage(Throwable e) {
		StringBuilder sb = new StringBuilder();
		// Walks the cause chain and stops when a throwable is its own cause, so a self-referencing
		// exception cannot loop forever.
		for (Throwable t = e; t != null; t = t.getCause() == t ? null : t.getCause()) {
			String m = t.getMessage() == null ? t.getClass().getName() : t.getMessage();
			// Skips a message the text already contains, so a wrapper that repeats its cause's
			// message appears once; lines are joined with CRLF.
			if (sb.indexOf(m) < 0) {
				if (sb.length() > 0) {
					sb.append("\r\n");
				}
				sb.append(m);
			}
		}
		return sb.toString();
	}

	public String getId() {
		return id;
	}

	public SaveDataType getType() {
		return type;
	}

	public Map<String, String> getEntryMappings() {
		return entryMappings;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(type).append(':').append(id);
		if (errorMessage != null) {
			sb.append(' ').append(errorMessage);
		}
		return sb.toString();
	}
}
