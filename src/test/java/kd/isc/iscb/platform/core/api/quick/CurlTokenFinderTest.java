package kd.isc.iscb.platform.core.api.quick;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * 快速API：curl 命令按引号切片的规则。
 */
public class CurlTokenFinderTest {

    @Test
    public void splitsByQuotesAndKeepsQuotedSpaces() {
        String curl = "curl -X POST 'http://h/api?x=1' -H \"Content-Type: application/json\" -d '{\"a\":\"b c\"}' ''";
        assertEquals(Arrays.asList("curl", "-X", "POST", "http://h/api?x=1", "-H", "Content-Type: application/json",
                "-d", "{\"a\":\"b c\"}", ""), new CurlTokenFinder(curl).find());
    }

    @Test
    public void rejectsUnpairedQuote() {
        assertThrows(IllegalArgumentException.class, () -> new CurlTokenFinder("curl 'http://h/api"));
    }
}
