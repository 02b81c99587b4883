/*
 * Exports the documentation of a data-copy schema API as a PDF file. It opens an A4 document on a
 * new temporary file and picks a generator based on the API's type (PULL, PUSH, TRANSFER or
 * EXECUTE), which writes the content. It then returns the file's absolute path.
 */
package kd.isc.iscb.platform.core.connector.apic.doc;

import com.lowagie.text.Document;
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
import kd.isc.iscb.platform.core.connector.apic.doc.schema.AbstractDocGenerator;
import kd.isc.iscb.platform.core.connector.apic.doc.schema.ExecuteApiDocGenerator;
import kd.isc.iscb.platform.core.connector.apic.doc.schema.PullApiDocGenerator;
import kd.isc.iscb.platform.core.connector.apic.doc.schema.PushApiDocGenerator;
import kd.isc.iscb.platform.core.connector.apic.doc.schema.TransferApiDocGenerator;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;

public class ExportDocForDataCopySchemaAPI {

    /**
     * 生成文档
     */
    public static String generateDoc(DynamicObject schemaApi) {
        File file = DocFileUtil.newTempFile();
        OutputStream out = null;
        try {
            // The document has to be opened after the PdfWriter is attached and closed before the
            // stream, so the PDF is complete when the stream is closed in the finally block.
            out = Files.newOutputStream(file.toPath());
            Document pdf = new Document(PageSize.A4);
            PdfWriter.getInstance(pdf, out);
            pdf.open();
            addInputsAndOutPuts(pdf, schemaApi);
            pdf.close();

        } catch (IOException | DocumentException e) {
            // Only I/O and PDF errors are wrapped here. An UnsupportedOperationException for an
            // unknown type passes through unchanged after the stream is closed.
            throw ApicError.PDF_WRITER_ERROR.wrap(e);
        } finally {
            DbUtil.close(out);
        }
        return file.getAbsolutePath();
    }

  

    private static void addInputsAndOutPuts(Document pdf, DynamicObject schemaApi) {
        String type = schemaApi.getString("type");
        // The deprecated constructor gives a query string of "?api_number=" followed by the
        // schema's number, such as "?api_number=A01" for number A01. The number also becomes
        // apiNumber, and the entity name isc_apic_by_dc_schema picks the URL prefix.
        ApiInfo apiInfo = new ApiInfo("api_number=" + schemaApi.get("number"),D.s(schemaApi.get("number")), "isc_apic_by_dc_schema");
        AbstractDocGenerator generator = null;
		// The type must match one of the four upper-case names exactly; any other value, including
		// null, reaches the final else and throws before anything is written.
		if ("PULL".equals(type)) {
			generator = new PullApiDocGenerator(pdf, schemaApi, apiInfo);
		} else if ("PUSH".equals(type)) {
			generator = new PushApiDocGenerator(pdf, schemaApi, apiInfo);
		} else if ("TRANSFER".equals(type)) {
			generator = new TransferApiDocGenerator(pdf, schemaApi, apiInfo);
		} else if ("EXECUTE".equals(type)) {
			generator = new ExecuteApiDocGenerator(pdf, schemaApi, apiInfo);
		} else {
			throw new UnsupportedOperationException(String.format(ResManager.loadKDString("不支持的接口类型-%s", "ExportDocForDataCopySchemaAPI_1", "isc-iscb-platform-core"), type));
		}
		generator.generatePdf();
    }

}
