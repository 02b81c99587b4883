/*
 * Writes records as UTF-8 JSON lines into a local temp file whose first line is the file tag map,
 * and starts a new temp file once a size limit is reached. The constructor calls prepare, each
 * write may call checkAndSwap before it appends, and commit or close end the current file. The
 * fields out, tempFile and dirty always describe the current temp file. dirty stays false until at
 * least one record follows the tag line.
 */
package kd.isc.iscb.platform.core.dc.f.t.json;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

import kd.isc.iscb.platform.core.connector.self.AttachmentUtil;
import kd.isc.iscb.platform.core.dc.f.DataFileWriter;
import kd.isc.iscb.platform.core.dc.f.FileBinding;
import kd.isc.iscb.platform.core.dc.f.err.DataFileError;
import kd.isc.iscb.platform.core.dc.f.tag.FileTag;
import kd.isc.iscb.platform.core.util.FileUtil;
import kd.isc.iscb.util.connector.SaveDataType;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;

/**
 * 生成json文件：首行为系统标识，其后每行一条数据（与 JsonFileReader 对应）
 */
public class JsonFileWriter extends DataFileWriter {

	private final FileTag tag;
	private BufferedOutputStream out;
	private File tempFile;
	private boolean dirty;

	public JsonFileWriter(FileBinding binding, FileTag tag) throws IOException {
		super(binding);
		this.tag = tag;
		prepare();
	}

	/**
	 * Opens a new temp file and writes the tag line first. dirty is reset so that a file holding
	 * only the tag is never rolled over.
	 */
	private void prepare() throws IOException {
		tempFile = AttachmentUtil.createTempFile("json");
		out = new BufferedOutputStream(new FileOutputStream(tempFile));
		writeLine(Json.toString(tag.getTagMap()));
		dirty = false;
	}

	/**
	 * Lines end with CR LF.
	 */
	private void writeLine(String line) throws IOException {
		out.write(line.getBytes(D.UTF_8));
		out.write('\r');
		out.write('\n');
	}

	@Override
	public void write(Map<String, Object> data) {
		try {
			// The size is checked before writing, so a file can pass the limit by one record. With
			// a limit of 1000 bytes and 990 already written, a 50-byte line still goes in, and the
			// next write rolls over.
			checkAndSwap();
			writeLine(Json.toString(data));
			dirty = true;
			// The caller's map is marked with $action only after its line is written, so the
			// marker is not part of the JSON.
			data.put("$action", SaveDataType.UNKNOWN);
		} catch (Exception e) {
			throw DataFileError.DATA_FILE_WRITER_FAILRUE.wrap(e);
		}
	}

	private void checkAndSwap() throws IOException {
		long max = getBinding().maxFileSize();
		// A max of zero or less turns rollover off.
		if (dirty && max > 0 && tempFile.length() >= max) {
			// The stream must be flushed and closed before the file is handed to commit(File). The
			// file is then removed and a new one opened with its own tag line.
			DbUtil.close(out);
			commit(tempFile);
			FileUtil.delete(tempFile);
			prepare();
		}
	}

	@Override
	public void commit() {
		try {
			DbUtil.close(out);
			// The temp file stays on disk until close removes it.
			commit(tempFile);
		} catch (Exception e) {
			throw DataFileError.DATA_FILE_WRITER_ERR.wrap(e);
		}
	}

	@Override
	public boolean rollback(Throwable cause) {
		// Rollback is not supported; false is returned whatever the cause.
		return false;
	}

	@Override
	public void close() {
		DbUtil.close(out);
		FileUtil.delete(tempFile);
	}
}
