/*
 * SQL text fragments kept as string constants, which the table classes concatenate into SELECT,
 * UPDATE-free queries, CREATE and DROP statements. Each fragment carries its own surrounding
 * spaces, brackets or trailing comma, so callers join them directly; a fragment that opens a
 * bracket needs a matching closing bracket from the caller.
 */
package ru.quametix.armcassa.dataModule;

public class DbHelper {

    public static final String S_PR_ON_PR = " ON ";
    public static final String S_PR_AND_NOT_PR_SK = " AND NOT (";
    public static final String S_PR_FROM_PR = " FROM ";
    public static final String S_PR_ORDER_BY_PR = " ORDER BY ";
    public static final String S_PR_WHERE_SK = " WHERE (";
    public static final String S_SELECT_ALL_FROM_PR = "SELECT * FROM ";
    public static final String S_SELECT_PR = "SELECT ";
    /**
     * Paired with S_SK_AS_MAX_VAL_PR_FROM_PR, which closes the bracket and names the result column
     * MaxValue, the same text as S_MAX_VALUE used to read it back from the cursor.
     */
    public static final String S_SEL_MAX_PR_SK = "SELECT MAX (";
    public static final String S_RAVNO = "=";
    /**
     * Fragments ending in _Z have a trailing comma for a column followed by another; the variants
     * without it end the last column.
     */
    public static final String S_INT_PR_KEY_AUTOINCR_Z = " INTEGER PRIMARY KEY AUTOINCREMENT, ";
    public static final String S_TEXT_N_NULL_Z = " TEXT NOT NULL, ";
    public static final String S_REAL_N_NULL_DEF_0_Z = " REAL NOT NULL DEFAULT 0.0, ";
    public static final String S_REAL_N_NULL_DEF_0 = " REAL NOT NULL DEFAULT 0.0";
    /**
     * Closes the bracket opened by S_PR_WHERE_SK and limits the result to one row.
     */
    public static final String S_SK_LIMIT_1 = ") LIMIT 1";
    public static final String S_MAX_VALUE = "MaxValue";
    public static final String S_SK_AS_MAX_VAL_PR_FROM_PR = ") AS MaxValue FROM ";
    public static final String S_INT_N_NULL_DEF_0_Z = " INTEGER NOT NULL DEFAULT 0, ";
    public static final String S_INT_N_NULL_DEF_0 = " INTEGER NOT NULL DEFAULT 0";
    public static final String S_DROP_T_IF_EXISTS_PR = "DROP TABLE IF EXISTS ";
    public static final String S_CREATE_TABLE_PR = "CREATE TABLE ";
    public static final String S_CREATE_UNIQUE_INDEX_PR = "CREATE UNIQUE INDEX ";
    public static final String S_CREATE_INDEX_PR = "CREATE INDEX ";
    public static final String S_DROP_INDEX_IF_EXISTS_PR = "DROP INDEX IF EXISTS ";

}
