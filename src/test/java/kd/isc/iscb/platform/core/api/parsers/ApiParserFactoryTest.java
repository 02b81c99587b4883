/*
 * Checks how curl command lines become HttpItem requests, either through the parser that
 * ApiParserFactory returns for "CURL" or by building an HttpItem straight from the command text.
 * Each test then reads the URL, method, headers and body back from the item. Covered cases are
 * header and body option spellings, the default method, URL-encoded and escaped bodies, and a
 * method attached to -X. The last test covers rejection of an unknown parser name, a non-curl
 * command, a missing URL and a header without a colon.
 */
package kd.isc.iscb.platform.core.api.parsers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.isc.iscb.platform.core.HostTestBase;
import kd.isc.iscb.platform.core.api.quick.HttpItem;
import kd.isc.iscb.util.except.IscBizException;

/**
 * 由 curl 命令生成快速API的请求（地址、方法、请求头、请求体）。
 */
public class ApiParserFactoryTest extends HostTestBase {

    @Test
    public void curlBecomesHttpItem() {
        // The command uses both -H and --header, so both header spellings must land in the same
        // header map, and the JSON body given with -d must also be parsed into a map.
        HttpItem item = (HttpItem) ApiParserFactory.getParser("CURL").parse(
                "curl -X PUT 'http://127.0.0.1:8080/api/users?id=7' -H 'Content-Type: application/json' "
                        + "--header 'X-Token:abc' -d '{\"name\":\"t4\"}'");
        assertEquals("http://127.0.0.1:8080/api/users?id=7", item.getUrl());
        assertEquals("PUT", item.getHttpMethod());
        assertEquals("application/json", item.getHeaders().get("Content-Type"));
        assertEquals("abc", item.getHeaders().get("X-Token"));
        assertEquals(Collections.singletonMap("name", "t4"), item.getDataMap());
        // The URL item's path leaves out the query string "?id=7" that getUrl keeps.
        assertEquals("/api/users", item.getUrlItem().getPath());
    }

    @Test
    public void methodDefaultsAndEncodedBody() {
        // With no -X and no body, the method falls back to GET.
        assertEquals("GET", new HttpItem("curl http://127.0.0.1/a").getHttpMethod());
        HttpItem post = new HttpItem("curl http://127.0.0.1/a -H 'Content-Type: application/x-www-form-urlencoded' "
                + "--data-urlencode 'a=1' --data-urlencode 'b=x y'");
        // A body is present but no -X is given, so the method becomes POST.
        assertEquals("POST", post.getHttpMethod());
        // The two --data-urlencode values are joined with "&" in the order given, and "x y" keeps
        // its space in getData.
        assertEquals("a=1&b=x y", post.getData());
    }

    @Test
    public void escapedJsonBodyAndAttachedMethod() {
        // 双引号包裹、内部引号以反斜杠转义的 JSON 请求体
        HttpItem item = (HttpItem) ApiParserFactory.getParser("CURL").parse(
                "curl http://127.0.0.1/a -H \"Content-Type: application/json\" -d \"{\\\"name\\\":\\\"t4\\\"}\"");
        // Backslash-escaped quotes inside the double-quoted -d argument are unescaped before the
        // body is stored and parsed.
        assertEquals("{\"name\":\"t4\"}", item.getData());
        assertEquals(Collections.singletonMap("name", "t4"), item.getDataMap());
        // 方法紧跟在 -X 后面
        HttpItem post = (HttpItem) ApiParserFactory.getParser("CURL").parse("curl -XPOST http://127.0.0.1/a");
        assertEquals("POST", post.getHttpMethod());
        assertEquals("http://127.0.0.1/a", post.getUrl());
    }

    @Test
    public void rejectsBadInput() {
        // Asking for any parser other than "CURL", here "POSTMAN", fails when the parser is
        // requested, before any parsing.
        assertThrows(UnsupportedOperationException.class, () -> ApiParserFactory.getParser("POSTMAN"));
        assertThrows(IscBizException.class, () -> new HttpItem("wget http://127.0.0.1/a"));
        // The command has a method and a body but no URL, and that alone makes it invalid.
        assertThrows(IscBizException.class, () -> new HttpItem("curl -X POST -d '{}'"));
        IscBizException e = assertThrows(IscBizException.class, () -> new HttpItem("curl http://127.0.0.1/a -H 'NoColon'"));
        // The error message must quote the header text that lacks a colon.
        assertTrue(e.getMessage().contains("NoColon"));
    }
}
