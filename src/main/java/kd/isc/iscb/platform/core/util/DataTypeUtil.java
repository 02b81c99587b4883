/*
 * Maps a data type name to a zero-like default value, or to null for names it does not know.
 */
package kd.isc.iscb.platform.core.util;

import java.math.BigDecimal;
import java.util.Collections;

public class DataTypeUtil {


    public static Object getDefaultValue(String dataType) {
        // Matching is case-sensitive, so "string" matches but "STRING" gives null, and container
        // names must be written exactly as "STRUCT", "LIST" or "Set". A null name throws
        // NullPointerException.
        switch (dataType) {

            case "string":
                return "";
            case "boolean":
                return Boolean.FALSE;
            case "decimal":
            case "bigdecimal":
                return BigDecimal.ZERO;
            case "integer":
            case "int":
            case "long":
                // All three integer names yield an Integer 0, even "long".
                return 0;
            case "datetime":
                return "1970-01-01 00:00:00";
            case "double":
                return 0D;
            case "STRUCT":
                return Collections.emptyMap();
            case "ENTRIES":
            case "LIST":
            case "ARRAY":
                return Collections.emptyList();
            case "Set":
                return Collections.emptySet();
        }
        return null;
    }
}
