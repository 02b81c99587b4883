/*
 * Renders one integration object's metadata into a Word-readable document and sends it to the
 * browser. It loads the template xml/metaEntity.xml from the classpath and parses it with an info
 * variable bound. It then fills the template with the info map, writes the text as UTF-8 to a
 * temporary XML file, and downloads that file under a .doc name built from meta.
 */
package kd.isc.iscb.platform.core.connector.meta.doc;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.platform.core.connector.apic.doc.DocFileUtil;
import kd.isc.iscb.platform.core.util.ExportAndImportFormUtil;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.err.CommonError;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.format.Format;
import kd.isc.iscb.util.misc.FileUtil;
import kd.isc.iscb.util.script.core.Reference;

public class ExportMetaXML extends AbstractFormPlugin implements Const {

	/**
	 * Used only to build the download file name.
	 */
	private final DynamicObject meta;
	/**
	 * Becomes the value of the template's info variable.
	 */
	private final Map<String, Object> info;

	public ExportMetaXML(DynamicObject meta, Map<String, Object> info) {
		this.meta = meta;
		this.info = info;
	}

	public void export(IFormView view) {
		String fileName = getFileName();
		export(view, fileName);
	}

	private String getFileName() {
		return "xml/metaEntity.xml";
	}

	private void export(IFormView view, String filename) {
		exportApiWord(view, filename);
	}

	private void exportApiWord(IFormView view, final String fileName) {
		File file = getWordFile(fileName);
		ExportAndImportFormUtil.download(view, file.getAbsolutePath(),
				ExportAndImportFormUtil.getDownloadFileName(meta) + ".doc");
	}

	private File getWordFile(String fileName) {

		String xml = readXml(fileName);

		// The parse context declares info as a reference, so the template can use it. The actual
		// map is supplied later, when translate runs with the data map.
		HashMap<String, Object> ctx = new HashMap<String, Object>(1);
		ctx.put(INFO, Reference.create(INFO));
		Format format = Format.parse(xml, ctx);
		Map<String, Object> data = new HashMap<String, Object>(1);
		data.put(INFO, this.info);
		String result = format.translate(data);

		return outputXml(result);
	}

	private String readXml(String fileName) {
		// The template must be packaged on the classpath; if it is missing, the export fails with
		// a resource-not-found error.
		InputStream in = getClass().getClassLoader().getResourceAsStream(fileName);
		if (in == null) {
			throw new IscBizException(ResManager.loadKDString("未找到资源文件！","ExportMetaXML_0","isc-iscb-platform-core"));
		}

		String xml;
		try {
			xml = FileUtil.read(in);
		} finally {
			// The stream is closed even when reading fails.
			DbUtil.close(in);
		}
		return xml;
	}

	private File outputXml(String string) {
		// The temporary file is created before writing. Its path is then passed to the download,
		// so the content must be fully written and the stream closed first.
		File file = DocFileUtil.newTempXmlFile();
		OutputStream out = null;
		try {
			out = Files.newOutputStream(file.toPath());
			out.write(string.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			// A write failure is wrapped as an output-writer error, so the download is never
			// started for a partly written file.
			throw CommonError.OUTPUT_WRITER_FAILURE.wrap(e);
		} finally {
			DbUtil.close(out);
		}
		return file;
	}

}
