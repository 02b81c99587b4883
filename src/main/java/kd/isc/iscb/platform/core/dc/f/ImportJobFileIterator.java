package kd.isc.iscb.platform.core.dc.f;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.fileservice.FileServiceFactory;
import kd.isc.iscb.platform.core.connector.self.AttachmentUtil;
import kd.isc.iscb.util.dt.D;

/**
 * 依次打开数据导入任务（附件面板 import_file_pane）上的源文件
 */
public class ImportJobFileIterator implements FileIterator {

	private final Iterator<Map<String, Object>> files;

	public ImportJobFileIterator(Object jobId) {
		List<Map<String, Object>> list = AttachmentUtil.getAttachmentPanelList(DataFileAction.IMPORT.getJobFormId(),
				jobId, "import_file_pane");
		this.files = list.iterator();
	}

	@Override
	public InputStream nextFile() throws IOException {
		while (files.hasNext()) {
			String url = D.s(files.next().get("srcUrl"));
			if (url != null) {
				return FileServiceFactory.getAttachmentFileService().getInputStream(url);
			}
		}
		return null;
	}
}
