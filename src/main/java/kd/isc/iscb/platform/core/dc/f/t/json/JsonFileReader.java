/*
 * Streams records from the files handed out by the inherited nextFileStream, with one JSON object
 * per line parsed into a Map. The first line of each file is a tag that must hold
 * connection_type_number, and it is consumed when the file is opened. read moves on to the next
 * file when one runs out and returns null when none remain.
 */
package kd.isc.iscb.platform.core.dc.f.t.json;

import com.alibaba.fastjson.JSON;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.dc.f.DataFileReader;
import kd.isc.iscb.platform.core.dc.f.FileIterator;
import kd.isc.iscb.platform.core.dc.f.err.DataFileError;
import kd.isc.iscb.platform.core.dc.f.err.DataFileJobFailException;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.misc.Json;

public class JsonFileReader extends DataFileReader {

	private BufferedReader reader;

	public JsonFileReader(FileIterator it) throws Exception {
		super(it);
		initReader();
	}

	@Override
	public void close() {
		DbUtil.close(reader);
	}

	@Override
	public int getTotalCount() {
		// Returns -1 because lines are streamed across files without being counted in advance.
		return -1;
	}

	@Override
	public Map<String, Object> read() {
		try {
			if (reader == null)
				return null;
			String s = reader.readLine();
			// The loop also passes over files that hold only the tag line.
			while (s == null && initReader()) {
				s = reader.readLine();
			}
			if (s == null)
				return null;
			return JSON.parseObject(s, Map.class);
		} catch (Exception e) {
			throw DataFileError.DATA_FILE_READER_FAILURE.wrap(e);
		}
	}

	private boolean initReader() throws Exception {
		// Releases the previous file before the next one is opened.
		close();
		InputStream in = nextFileStream();
		if (in == null)
			return false;

		reader = new BufferedReader(new InputStreamReader(in));
		// the first line of each file holds the system tag
		String tag = reader.readLine();
		isTag(tag);
		return true;
	}


	private boolean isTag(String tagStr) throws Exception {
		Map<String, String> tag = (Map<String, String>) Json.toObject(tagStr);
		if(!tag.containsKey("connection_type_number")){
			throw new DataFileJobFailException(ResManager.loadKDString("不存在可供辨识的标识，请在文件开头添加模板中的标识。", "JsonFileReader_1", "isc-iscb-platform-core", new Object[0]));
		}
		return true;
	}

}
