/*
 * Renders a PDF document for a data-copy trigger API into a temporary file and returns that file's
 * absolute path. generateDoc owns the file stream and the A4 iText document. addInputsAndOutPuts
 * picks a generator by the record's execution_type and hands it the open document, so the
 * generator must write all content before generateDoc closes the document.
 */
package kd.isc.iscb.platform.core.connector.apic.doc;

import com.lowagie.text.DocumentException;
import com.lowagie.text.PageSize;
import com.lowagie.text.pdf.PdfWriter;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.apic.ApicError;
import kd.isc.iscb.platform.core.connector.apic.doc.trigger.AbstractTriggerDocGenerator;
import kd.isc.iscb.platform.core.connector.apic.doc.trigger.TriggerExecuteApiDocGenerator;
import kd.isc.iscb.platform.core.connector.apic.doc.trigger.TriggerPushApiDocGenerator;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;

public class ExportDocForDataCopyTriggerAPI {
    private static final String EXECUTION_TYPE = "execution_type";
    public static final String EXECUTE = "EXECUTE";
    public static final String PUSH = "PUSH";
    /**
     * 调度服务API 的调度入口
     */
    private static final String DISPATCHER_URL = "/kapi/app/iscb/DcTriggerApiDispatcher";

    /**
     * Closing the document before the stream lets the writer finish the PDF, and the finally block
     * releases the stream whether or not writing failed. I/O and document errors are rethrown
     * wrapped as the PDF writer error.
     */
    public static String generateDoc(DynamicObject triggerApi) {
        File file = DocFileUtil.newTempFile();
        OutputStream out = null;
        try {
            out = Files.newOutputStream(file.toPath());
            com.lowagie.text.Document pdf = new com.lowagie.text.Document(PageSize.A4);
            PdfWriter.getInstance(pdf, out);
            pdf.open();
            addInputsAndOutPuts(pdf, triggerApi);
            pdf.close();
        } catch (IOException | DocumentException e) {
            throw ApicError.PDF_WRITER_ERROR.wrap(e);
        } finally {
            DbUtil.close(out);
        }
        return file.getAbsolutePath();
    }

    private static void addInputsAndOutPuts(com.lowagie.text.Document pdf, DynamicObject triggerApi) {
        String type = triggerApi.getString(EXECUTION_TYPE);
        // Every document points callers at the shared dispatcher URL and names the trigger by its
        // number, so number T01 gives the query apiNumber=T01.
        ApiInfo apiInfo = new ApiInfo(DISPATCHER_URL, "apiNumber=" + triggerApi.get("number"),
                D.s(triggerApi.get("number")), "isc_apic_by_dc_trigger");
        AbstractTriggerDocGenerator generator;
        // Only EXECUTE and PUSH are handled. Any other value, including a missing one, raises
        // UnsupportedOperationException with the type in the message.
        if (EXECUTE.equals(type)) {
            generator = new TriggerExecuteApiDocGenerator(pdf, triggerApi, apiInfo);
        } else if (PUSH.equals(type)) {
            generator = new TriggerPushApiDocGenerator(pdf, triggerApi, apiInfo);
        } else {
            throw new UnsupportedOperationException(
                    String.format(ResManager.loadKDString("不支持的接口类型-%s", "ExportDocForDataCopyTriggerAPI_1",
                            "isc-iscb-platform-core"), type));
        }
        generator.generatePdf();
    }
}
