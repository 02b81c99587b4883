/*
 * Writes export content as one JSON object per line, with every referenced resource first and the
 * main resource last, each marked with an "$isref" flag. It also builds the export file name for a
 * resource and the file name for a data-set export. The resource rows are DynamicObjects whose
 * JSON content sits in string fields.
 */
package kd.isc.iscb.platform.core.util;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;

public class IscExportUtil {

    /**
     * Order matters: all refEntry rows are written with "$isref" true before the single main row
     * with false. A ref row whose entity is "ref_resources" reads ref_res_content_tag; any other
     * entity reads main_res_content_tag.
     */
    public static void writeContent(OutputStream out, List<DynamicObject> refEntry, DynamicObject mainEntry) throws  IOException{
        for(DynamicObject o : refEntry){
            String entity = o.getDataEntityType().getName();
            String res_content = "ref_resources".equals(entity)? o.getString("ref_res_content_tag") : o.getString("main_res_content_tag");
            write(out, res_content, true);
        }
        String main_res_content = mainEntry.getString("main_res_content_tag");
        write(out, main_res_content, false);
    }

    private static void write(OutputStream out, String content, boolean isref) throws IOException {
        // The content must parse to a JSON object; the cast needs Json.toObject to return a
        // HashMap.
        HashMap map = (HashMap)Json.toObject(content);
        map.put("$isref", isref);
        content = Json.toString(map);
        out.write(content.getBytes(StandardCharsets.UTF_8));
        // The trailing newline keeps each resource on its own line.
        out.write('\n');
    }

    public static String generateFileName(DynamicObject mainEntry) {
        String entity = mainEntry.getString("main_res_type");
        String entityName = EntityMetadataCache.getDataEntityType(entity).getDisplayName().toString();

        String sessionId = Hash.mur16(RequestContext.get().getGlobalSessionId());
        String number = mainEntry.getString("main_res_number");
        String name = mainEntry.getString("main_res_name");
        String id = mainEntry.getString("main_res_pk");
        String fileName;

        // Example: display name "X", name "A", number "001", id "9" and session hash "h" give
        // "X_A(001)_h", or "X_A(001)_9_h" when isNeedDistinct is true. If either name or number is
        // empty, the result is "X_9_h".
        if(!StringUtil.isEmpty(name) && !StringUtil.isEmpty(number)){
            if(ExportAndImportFormUtil.isNeedDistinct(entityName)){
                fileName = entityName+'_'+name+'('+number+")_"+id+'_'+sessionId;
            }else {
                fileName = entityName+'_'+name+'('+number+")_"+sessionId;
            }
        }else {
            fileName = entityName + '_'+id+'_'+sessionId;
        }
        // The ASCII parentheses are replaced with full-width ones before
        // FileUtil.removeIllegalChar runs.
        fileName = fileName.replace('(','（');
        fileName = fileName.replace(')','）');
        String s = FileUtil.removeIllegalChar(fileName);
        return s;
    }

    public static String generateDtsName(DynamicObject[] dObjects ,int index){
        String fileName = ExportAndImportFormUtil.generateFileName(dObjects);
        // An index of 0 or less keeps the base name; an index of 2 gives "base_2".
        if(index > 0){
            fileName += "_" + index;
        }
        return fileName;
    }

}
