package kd.isc.iscb.platform.core.rc;

/**
 * 风险等级（由高到低）
 */
public enum RiskRank {
    /** 严重 */
    Critical,
    /** 警告 */
    Warn,
    /** 建议 */
    Recommend,
    /** 正常 */
    Normal,
    /** 无建议（仅提示） */
    NoSuggestion
}
