/*
 * Parses a WSDL test resource into an Axis2 AxisService twice, once from its absolute file path
 * and once from its text. It checks the service name, one operation and the target namespace. It
 * also expects IscBizException for a null path, a missing file and truncated XML.
 */
package kd.isc.iscb.platform.core.api.wsdl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.xml.namespace.QName;

import org.apache.axis2.description.AxisService;
import org.junit.jupiter.api.Test;

import kd.isc.iscb.platform.core.HostTestBase;
import kd.isc.iscb.util.except.IscBizException;

/**
 * WSDL 解析为服务模型（按路径、按文本），非法输入报错。
 */
public class AxisServiceParserTest extends HostTestBase {

    @Test
    public void parsesWsdlFileAndText() throws Exception {
        // The classpath resource is turned into a File, because parseByUri takes a file path.
        File wsdl = new File(getClass().getResource("/wsdl/t4-hello.wsdl").toURI());
        AxisService byPath = AxisServiceParser.parseByUri(wsdl.getAbsolutePath());
        assertEquals("HelloService", byPath.getName());
        // Operations are looked up by qualified name, so the namespace must match the WSDL's
        // target namespace.
        assertNotNull(byPath.getOperation(new QName("http://t4.example/hello", "sayHello")));

        // The same file is read as UTF-8 text to test parsing from content.
        String text = new String(Files.readAllBytes(wsdl.toPath()), StandardCharsets.UTF_8);
        AxisService byText = AxisServiceParser.parseByContent(text);
        assertEquals("http://t4.example/hello", byText.getTargetNamespace());
    }

    @Test
    public void rejectsMissingOrInvalidWsdl() {
        assertThrows(IscBizException.class, () -> AxisServiceParser.parseByUri(null));
        assertThrows(IscBizException.class, () -> AxisServiceParser.parseByUri("/tmp/t4-no-such.wsdl"));
        // An unclosed root tag makes the text invalid XML.
        assertThrows(IscBizException.class, () -> AxisServiceParser.parseByContent("<definitions"));
    }
}
