/*
 * Fills named placeholders in a SQL template by plain text substitution, each method replacing
 * every occurrence and returning this for chaining; getStatement yields the result. Parameter
 * placeholders such as ?LIMIT and ?OFFSET_PLUS_LIMIT become a bare "?" to be bound later, while
 * the clause methods paste the caller's text in directly.
 */
package COM.elrolix.fmeserver.database;

import java.util.Collections;

public class DynamicSQLStatement {
    private String sqlStatement_;

    public DynamicSQLStatement(String sqlStatement) {
        sqlStatement_ = sqlStatement;
    }

    public DynamicSQLStatement replaceWhereClause(String where) {
        // "?WHERE" is also the start of "?WHEREPREDICATE", so the predicate placeholder must be
        // filled or removed before this or removeWhereClause runs. Otherwise it is left as the
        // inserted text followed by "PREDICATE".
        sqlStatement_ = sqlStatement_.replace("?WHERE", where);
        return this;
    }

    public DynamicSQLStatement removeWhereClause() {
        sqlStatement_ = sqlStatement_.replace("?WHERE", "");
        return this;
    }

    public DynamicSQLStatement replaceWherePredicateClause(String wherePredicate) {
        sqlStatement_ = sqlStatement_.replace("?WHEREPREDICATE", wherePredicate);
        return this;
    }

    public DynamicSQLStatement removeWherePredicateClause() {
        sqlStatement_ = sqlStatement_.replace("?WHEREPREDICATE", "");
        return this;
    }

    public DynamicSQLStatement replaceOrderByClause(String orderBy) {
        sqlStatement_ = sqlStatement_.replace("?ORDERBY", orderBy);
        return this;
    }

    public DynamicSQLStatement replaceTable(String table) {
        sqlStatement_ = sqlStatement_.replace("?TABLE", table);
        return this;
    }

    public DynamicSQLStatement replaceJoin(String join) {
        sqlStatement_ = sqlStatement_.replace("?JOIN", join);
        return this;
    }

    public DynamicSQLStatement removeJoin() {
        sqlStatement_ = sqlStatement_.replace("?JOIN", "");
        return this;
    }

    /**
     * Likewise "?OFFSET" begins "?OFFSET_PLUS_LIMIT", so replaceOffsetPlusLimitParam must run
     * first.
     */
    public DynamicSQLStatement replaceOffset() {
        sqlStatement_ = sqlStatement_.replace("?OFFSET", "?");
        return this;
    }

    public boolean hasLimitParam() {
        return sqlStatement_.contains("?LIMIT");
    }

    public DynamicSQLStatement replaceLimitParam() {
        sqlStatement_ = sqlStatement_.replace("?LIMIT", "?");
        return this;
    }

    public boolean hasOffsetPlusLimitParam() {
        return sqlStatement_.contains("?OFFSET_PLUS_LIMIT");
    }

    public DynamicSQLStatement replaceOffsetPlusLimitParam() {
        sqlStatement_ = sqlStatement_.replace("?OFFSET_PLUS_LIMIT", "?");
        return this;
    }

    /**
     * Creates a dynamic SQL "IN" statement with placeholders for the elements.
     *
     * @param column the column in the DB that is to be used in the statement
     * @param size the number of elements; if not positive, an always-false predicate is returned
     * @return the SQL statement fragment
     */
    public static String dynamicInStatement(String column, int size) {
        // For example, column "id" and size 3 give "id IN (?,?,?)", whose placeholders the caller
        // binds in order.
        String inStatement;
        if(size > 0)
            inStatement = column + " IN (" + String.join(",", Collections.nCopies(size, "?")) + ")";
        else
            inStatement = "1=0";

        return inStatement;
    }

    public String getStatement() {
        return sqlStatement_;
    }

    /**
     * Fields left null keep their placeholders, and the join, limit and offset placeholders and
     * the parameters are not touched here. The where text goes through replaceWhereClause, so the
     * same ?WHEREPREDICATE ordering applies.
     */
    public void buildSQLStatement(StatementComponents components) {
        if (components.where != null) {
            this.replaceWhereClause(components.where);
        }
        if (components.tables != null) {
            this.replaceTable(components.tables);
        }
        if (components.orderBy != null) {
            this.replaceOrderByClause(components.orderBy);
        }
    }
}
