/*
 * Plain mutable record for one operator: numeric ids, status and activity codes, plus name, login,
 * password and innOp strings, all defaulting to zero or empty.
 */
package ru.quametix.armcassa.progclass;

public class OperatorsClass {
    public int idOperator = 0;
    public String nameOperator = "";
    public String loginOp = "";
    public String passwordOp = "";
    public int statusOperator = 0;
    public int idSotr = 0;
    public int idProg = 0;
    public int codeOperator = 0;
    public int isActive = 0;
    public String innOp = "";
}
