/*
 * Mutable record of the check being returned: shift and check numbers, payment types, sums held as
 * int, date and name, with statusDoc preset to 11.
 */
package ru.quametix.armcassa.progclass;

public class ReturnInfoClass {
    public int numSmenaReturn = 0;
    public int numCheckReturn = 0;
    public int typeOplataReturn = 0;
    public int sumChekaReturn = 0;
    public int sumChekaItogoReturn = 0;
    public int transCodeReturn = 0;
    public String dateChekaReturn = "";
    public String nameChekaReturn = "";
    public int statusDoc = 11;
    public int tOplata = 0;
}
