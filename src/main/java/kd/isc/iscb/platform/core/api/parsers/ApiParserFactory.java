/*
 * Maps an import format key to one shared parser instance and hands it out on request. Formats it
 * does not know cause a failure.
 */
package kd.isc.iscb.platform.core.api.parsers;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.api.parsers.xdm.XdmApiParser;

public class ApiParserFactory {

    /**
     * Filled once in the static block, so every caller gets the same parser object for a given
     * key.
     */
    private static Map<String, ApiParser> parsers = new HashMap<>();

    static {
        //添加解析器
        parsers.put("XDM", new XdmApiParser());
        parsers.put("CURL", new CurlApiParser());
    }

    /**
     * 根据格式类型获取对应解析器
     *
     * @param formatType
     * @return ApiParser
     */
    public static ApiParser getParser(String formatType) {
        // The lookup is exact and case-sensitive, so "xdm" finds nothing and reaches the
        // exception.
        ApiParser apiParser = parsers.get(formatType);
        if (apiParser != null) {
            return apiParser;
        }
        throw new UnsupportedOperationException(String.format(ResManager.loadKDString("API导入暂不支持%s格式", "ApiParserFactory_2", "isc-iscb-platform-core", new Object[0]), formatType));
    }
}
