/*
 * Turns a data copy execution record into notification text and sends SMS messages.
 * getStrContainData fills the placeholders of a template, or of the localized default, by
 * resolving each key through contentRevert. contentRevert formats dates, durations and states and,
 * for error_message, reads up to two failed log lines through getErrorMessage. The URL builders
 * link to an execution record by its key, and sendShortMesagge sends a text to phones parsed from
 * a pair list.
 */
package kd.isc.iscb.platform.core.util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.ShortMessageInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.message.MessageServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.StringUtils;
import kd.isc.iscb.platform.core.constant.ExecutionStatus;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 提醒工具
 * 发送短信服务
 */
public class SendMsgUtil {
    private static final String FIELD_MODIFYTIME = "modifytime";
    private static final String FIELD_CREATETIME = "createtime";
    private static final String FIELD_END_TIME = "end_time";
    private static final String FIELD_START_TIME = "start_time";
    private static Log log = LogFactory.getLog(SendMsgUtil.class);
    private static final String ISC_DATA_COPY_EXECUTION = "isc_data_copy_execution";
    private static final String DATE_FORMAT_STR = "yyyy-MM-dd HH:mm:ss:SSS";

    private static String getDefaultContent() {
        // Placeholders are resolved by contentRevert: state and total_time get special formatting,
        // and other names are read as plain fields of the record.
        return ResManager.loadKDString("{name}：{number}，执行状态：{state}，总数：{total_count}；其中 成功 {success_count}，失败 {failed_count}， 忽略 {ignored_count}；共执行{execute_count}次，最后一次执行从{start_time} 至 {end_time}，耗时：{total_time}；",
                "SendMsgUtil_0", "isc-iscb-platform-core", new Object[0]);
    }

    /**
     * 根据内容模板解析对应字段 获得内容描述
     *
     * @param log       执行记录
     * @param str       短信内容 或  内容模板，为空时使用默认模板
     * @param start     开始标记
     * @param end       结束标记
     * @param isSpecial 开始、结束标记需要转义特殊字符,增加 \\
     */
    public static String getStrContainData(DynamicObject log, String str, String start, String end, boolean isSpecial) {
        // A null or empty template falls back to the default, so callers may pass null.
        if (StringUtils.isEmpty(str)) {
            str = getDefaultContent();
        }
        String result = "";
        String strStart = start;
        String strEnd = end;
        // Escaping makes the markers literal: start "{" and end "}" give the pattern \{(.*?)\},
        // whose lazy group captures "name" from "{name}".
        if (isSpecial) {//开始、结束标记需要转义特殊字符,增加 \\
            strStart = "\\" + strStart;
            strEnd = "\\" + strEnd;
        }
        //定义正则表达式
        String regex = strStart + "(.*?)" + strEnd;
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(str);
        String value = "";
        // The matcher keeps scanning the original template while str is reassigned, so keys come
        // only from the template's own placeholders.
        while (matcher.find()) {
            String key = matcher.group(1);
            if (!key.contains(strStart) && !key.contains(strEnd)) {
                value = contentRevert(key, log);
                value = value == null ? ResManager.loadKDString("未填写", "SendMsgUtil_1", "isc-iscb-platform-core", new Object[0]) : value;
                // All occurrences are replaced at once, so a repeated key is resolved again on
                // later matches with nothing left to replace; quoteReplacement keeps $ and \ in
                // values literal.
                str = str.replaceAll("\\{" + key + "\\}", Matcher.quoteReplacement(value));
            }
        }
        result = str.trim();
        // Capped after trimming: a 2500-character text keeps its first 2000 characters.
        if (result.length() > 2000) {
            result = result.substring(0, 2000);
        }
        return result;
    }


    /**
     * Example: pkId 42 gives the domain URL plus
     * formId=isc_data_copy_execution&formId=isc_data_copy_execution&pkId=42#/dform?formId=isc_data_copy_execution&pkId=42.
     */
    public static String getUrlInfo(String pkId) {
        StringBuilder url = new StringBuilder();
        String domain = UrlService.getDomainContextUrl();
        url.append(domain).append("formId=").append(ISC_DATA_COPY_EXECUTION).append("&formId=")
                .append(ISC_DATA_COPY_EXECUTION).append("&pkId=").append(pkId)
                .append("#/dform?formId=").append(ISC_DATA_COPY_EXECUTION)
                .append("&pkId=").append(pkId);
        return url.toString();

    }

    public static String getUrlInfoWithModal(String pkId) {
        StringBuilder url = new StringBuilder();
        String domain = UrlService.getDomainContextUrl();
        url.append(domain).append("formId=").append(ISC_DATA_COPY_EXECUTION).append("&formId=")
                .append(ISC_DATA_COPY_EXECUTION).append("&pkId=").append(pkId)
                .append("#/dform?formId=").append(ISC_DATA_COPY_EXECUTION)
                .append("&pkId=").append(pkId).append("&openStyle=modal");
        return url.toString();

    }

    /**
     * 单独处理发送短信
     **/
    public static void sendShortMesagge(String personInfo, String content) {
        // personInfo holds "label,phone" pairs split by ";"; for example "a,100;b,200" yields the
        // phones [100, 200].
        if (StringUtils.isEmpty(personInfo)) {
            return;
        }
        try {
            //短信内容创建
            ShortMessageInfo shortMessageInfo = new ShortMessageInfo();
            shortMessageInfo.setMessage(content);
            List<String> phones = new ArrayList<>();
            //获取所有手机号码
            String[] persons = personInfo.split(";");
            // A pair without a comma throws here, and the catch below logs it, so nothing is sent
            // for the whole list.
            Arrays.asList(persons).forEach(person -> phones.add(person.split(",")[1]));
            shortMessageInfo.setPhone(phones);
            log.info(String.format("短信服务：发送消息:message:%s,phones:%s", content, phones));
            // The log above shows the full content, but the text actually sent is the content
            // passed through StringUtil.trim with a limit of 400.
            shortMessageInfo.setMessage(StringUtil.trim(content, 400));
            MessageServiceHelper.sendShortMessage(shortMessageInfo);
            log.info(String.format("[%s-%s]发送短信消息成功", RequestContext.get().getTraceId(), shortMessageInfo.getMessage()));
        } catch (Throwable e) {
            // Every failure is logged and swallowed, so callers never see a sending error.
            log.warn("短信服务发送短信失败!", e);
        }
    }


    /**
     * 获取错误日志信息（多条）
     *
     * @param exeId
     */
    private static String getErrorMessage(Long exeId) {
        // Reads at most two failed entries (state F) of the execution: two failures give
        // "{1}.msgA\n{2}.msgB\n", and none give an empty string.
        QFilter qf = new QFilter("state", "=", "F");
        qf.and(new QFilter("data_copy_execution", "=", exeId));
        DynamicObject[] logs = BusinessDataServiceHelper.load("isc_data_copy_exec_log",
                "id,message,judgefields"
                , new QFilter[]{qf}, null, 0, 2);  //默认显示2条
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < logs.length; i++) {
            DynamicObject log = logs[i];
            sb.append('{');
            sb.append((i + 1));
            sb.append("}.");
            if (StringUtils.isNotEmpty(log.getString("judgefields"))) {
                sb.append(String.format(ResManager.loadKDString("{源单候选键值 : %1$s}.", "SendMsgUtil_3", "isc-iscb-platform-core", new Object[0]), log.get("judgefields")));
            }
            sb.append(log.getString("message"));
            sb.append('\n');
        }
        return sb.toString();
    }


    private static String contentRevert(String property, DynamicObject exe) {
        switch (property) {
            case "error_message": {
                return getErrorMessage(Long.valueOf(exe.getPkValue().toString()));
            }

            case "state": {

                return ExecutionStatus.getDescByStatus(exe.getString(property));
            }

            case FIELD_MODIFYTIME:
            case FIELD_CREATETIME:
            case FIELD_START_TIME:
            case FIELD_END_TIME: {
                Date date = exe.getDate(property);
                if (date != null) {
                    // A new formatter is created per call because SimpleDateFormat is not
                    // thread-safe; a null date returns null so the caller inserts the placeholder
                    // text.
                    return new SimpleDateFormat(DATE_FORMAT_STR).format(date);
                }
                return null;
            }
            case "total_time": {

                // Truncated to whole seconds: start 10:00:00.000 and end 10:01:05.900 differ by
                // 65900 ms, giving 65 plus the localized unit; a missing time gives "0" with no
                // unit.
                if (exe.getDate(FIELD_END_TIME) != null && exe.getDate(FIELD_START_TIME) != null) {
                    return (((exe.getDate(FIELD_END_TIME).getTime() - exe.getDate(FIELD_START_TIME).getTime())) / 1000 + String.format(ResManager.loadKDString("秒", "SendMsgUtil_4", "isc-iscb-platform-core", new Object[0])));
                }

                return "0";
            }
            default:
                return exe.getString(property);
        }
    }

}
