/*
 * Validates a JSON data file by passing its first line, read as UTF-8, to FileTag.suit. An empty
 * file passes null.
 */
package kd.isc.iscb.platform.core.dc.f.validate;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import kd.isc.iscb.platform.core.dc.f.tag.FileTag;
import kd.isc.iscb.util.dt.D;

/**
 * json文件校验：首行为系统标识
 */
public class JsonFileValidator extends FileValidator {

	public JsonFileValidator(FileTag fileTag) {
		super(fileTag);
	}

	@Override
	protected boolean validate(InputStream in) throws IOException {
		// Only one line is read; the base class closes the underlying stream.
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, D.UTF_8));
		return fileTag.suit(reader.readLine());
	}
}
