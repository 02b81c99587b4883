/*
 * Supplies the warning texts and checks used when saving environment variables. Names and codes
 * are screened by substring matches against sensitive words, and values are checked with
 * PatternUtil.isDomainOrIP.
 */
package kd.isc.iscb.platform.core.app;

import kd.bos.dataentity.resource.ResManager;

/**
 * isc环境变量服务
 */
public class IscEnvVariableHelper {

    /**
     * 返回配置变量的安全风险说明
     *
     * @return msg {@link String}
     */
    public static String getMsg() {
        return ResManager.loadKDString("所配置变量可能涉及认证/密钥等安全敏感信息，"
            + "易造成系统安全漏洞和数据泄露风险，"
            + "建议使用集成云标准许可认证方式。", "IscEnvVariableHelper_0", "isc-iscb-platform-core");
    }

    public static String getValueMsg() {
        // Unlike the other two messages, this text is returned as a plain literal and is not
        // loaded through ResManager.
        return "保存失败，检测到所配置变量值以https:// 或 http:// 开头，"
            + "可能涉及认证/密钥等安全敏感信息，"
            + "易造成系统安全漏洞和数据泄露风险，"
            + "建议使用集成云标准许可认证方式。";
    }

    public static String getNumberMsg() {
        return ResManager.loadKDString("保存失败，检测到所配置编码/名称可能涉及认证/密钥等安全敏感信息，"
            + "易造成系统安全漏洞和数据泄露风险，"
            + "建议使用集成云标准许可认证方式。", "IscEnvVariableHelper_1", "isc-iscb-platform-core");
    }

    /**
     * 校验环境变量名称
     *
     * @param varName 变量属性
     * @return boolean {@link boolean}
     */
    public static boolean checkVarName(String varName) {
        // Flags names that contain either of two fixed Chinese terms, using a plain substring
        // match.
        return varName.contains("密码") || varName.contains("密钥");
    }

    /**
     * 校验环境变量编码
     *
     * @param number 变量属性
     * @return boolean {@link boolean}
     */
    public static boolean checkVarNumber(String number) {
        // The code is lower-cased first, so the match ignores case and is substring-based. For
        // example, both "apiKey" and "monkey" contain "key" and return true.
        String lowerNumber = number.toLowerCase();
        return lowerNumber.contains("password")
            || lowerNumber.contains("pwd")
            || lowerNumber.contains("token")
            || lowerNumber.contains("key")
            || lowerNumber.contains("secret")
            || lowerNumber.contains("session");
    }

    /**
     * 检测环境变量的值是否为域名或IP
     *
     * @param value 值
     * @return boolean 为true则提示保存失败
     */
    public static boolean isInvalidEnvVariableValue(String value){
        // A true result means the value is to be rejected.
        return PatternUtil.isDomainOrIP(value);
    }

}
