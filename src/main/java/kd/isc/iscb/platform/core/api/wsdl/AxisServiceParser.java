/*
 * Builds an Axis2 AxisService from a WSDL 1.1 document, either fetched from a location string or
 * given as text. Both entry points pass a byte stream to WSDL11ToAxisServiceBuilder and return the
 * populated service. Any failure, including Errors, is wrapped in an IscBizException with a
 * localized message. The stream is closed in finally by a shared helper that logs close failures
 * rather than throwing them.
 */
package kd.isc.iscb.platform.core.api.wsdl;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.util.except.IscBizException;

import org.apache.axis2.description.AxisService;
import org.apache.axis2.description.WSDL11ToAxisServiceBuilder;

/**
 * 从wsdl获取AxisService
 */
public class AxisServiceParser {
    private static Log logger = LogFactory.getLog(AxisServiceParser.class);

    public static AxisService parseByUri(String wsdlUri) {
        if (wsdlUri == null) {
            throw new IscBizException(ResManager.loadKDString("wsdl url不允许为空", "AxisServiceParser_0",
                    "isc-iscb-platform-core", new Object[0]));
        }
        InputStream in = null;
        try {
            URL url;
            if (wsdlUri.contains("://")) {
                url = new URL(wsdlUri);
            } else {
                url = new URL("file", "", wsdlUri);
            }
            in = url.openConnection().getInputStream();
            WSDL11ToAxisServiceBuilder builder = new WSDL11ToAxisServiceBuilder(in);
            return builder.populateService();
        } catch (Throwable e) {
            // The original location string is put into the message so the failing source can be
            // identified.
            throw new IscBizException(String.format(
                    ResManager.loadKDString("根据路径%s初始化wsdl模型失败", "AxisServiceParser_5", "isc-iscb-platform-core",
                            new Object[0]),
                    wsdlUri), e);
        } finally {
            // This runs whether or not parsing failed; in is still null if URL construction threw,
            // and close accepts that.
            close(in);
        }
    }

    public static AxisService parseByContent(String wsdlContent) {
        if (wsdlContent == null) {
            throw new IscBizException(
                    ResManager.loadKDString("wsdl文本内容不允许为空", "AxisServiceParser_3", "isc-iscb-platform-core",
                            new Object[0]));
        }
        // The builder reads bytes, so the text is encoded as UTF-8 first.
        byte[] bytes = wsdlContent.getBytes(StandardCharsets.UTF_8);
        ByteArrayInputStream in = null;
        try {
            in = new ByteArrayInputStream(bytes);
            WSDL11ToAxisServiceBuilder builder = new WSDL11ToAxisServiceBuilder(in);
            return builder.populateService();
        } catch (Throwable e) {
            throw new IscBizException(
                    ResManager.loadKDString("解析wsdl流失败：", "AxisServiceParser_4", "isc-iscb-platform-core",
                            new Object[0]), e);
        } finally {
            close(in);
        }
    }

    /**
     * Close failures are only logged, so they never replace the returned service or the exception
     * already being thrown.
     */
    private static void close(InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (Throwable t) {
                logger.error("kd.isc.iscb.util.db.DbUtil.close(InputStream)", t);
            }
        }
    }
}
