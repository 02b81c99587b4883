/*
 * Implements FileBinding by storing the bound file in the shared temporary file cache under the
 * given file name and opening the returned URL in the form view.
 */
package kd.isc.iscb.platform.core.dc.f;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.util.except.IscBizException;

public class TemplateDownloader implements FileBinding {

	private static Log logger = LogFactory.getLog(TemplateDownloader.class);
	private IFormView view;
	private String fileName;

	public TemplateDownloader(IFormView view, String fileName) {
		this.view = view;
		this.fileName = fileName;
	}

	@Override
	public void bind(File file) throws IOException {
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			// The file is streamed into the temp cache, which returns a URL that the view then
			// opens.
			String urls = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, in, 1800);
			view.openUrl(urls);
		} catch (IOException e) {
			throw new IscBizException(String.format(
					ResManager.loadKDString("从%s地址下载文件失败！", "TemplateDownloader_2",
							"isc-iscb-platform-core", new Object[0]),
					file.getAbsolutePath()), e);
		} finally {
			// A failure while closing the stream is only logged, so it does not replace an
			// exception already in flight.
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					logger.warn(e);
				}
			}
		}
	}

	@Override
	public long maxFileSize() {
		return 0;
	}
}
