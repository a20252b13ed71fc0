package COM.elrolix.fmeserver.database;

/**
 * One placeholder of a prepared statement: what it takes and its 1-based JDBC index. A VALUE
 * placeholder may name a fixed 0-based entry of the value list (?VALUE0), else -1.
 */
class FMEServerDBStmtParmInfo {

    enum ParamType { VALUE, OFFSET, LIMIT, OFFSET_PLUS_LIMIT }

    private final ParamType paramType_;
    private final int paramIndex_;
    private final int valueIndex_;

    FMEServerDBStmtParmInfo(ParamType paramType, int paramIndex) {
        this(paramType, paramIndex, -1);
    }

    FMEServerDBStmtParmInfo(ParamType paramType, int paramIndex, int valueIndex) {
        paramType_ = paramType;
        paramIndex_ = paramIndex;
        valueIndex_ = valueIndex;
    }

    ParamType getParamType() {
        return paramType_;
    }

    int getParamIndex() {
        return paramIndex_;
    }

    int getValueIndex() {
        return valueIndex_;
    }
}
