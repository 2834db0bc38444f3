/*
 * Public data holder: the constructor sets its three strings to empty, etkNG and etkSumInKop to 0,
 * etkAgentInfo to a new FfdAgentClass and ffd_1222_Priznak_Agenta to 1.
 */
package ru.quametix.armcassa.progclass;

public class EtkClass {

    public String etkDigits ;  // digital string as Barcode , may be empty
    public int etkNG ;
    public int etkSumInKop;
    public String etkCodeOper;
    public String etkNumRaschZapis;
    public FfdAgentClass etkAgentInfo;
    public int ffd_1222_Priznak_Agenta;

    public EtkClass() {

        etkDigits = "";
        etkNG = 0;
        etkSumInKop = 0;
        etkCodeOper = "";
        etkNumRaschZapis = "";
        etkAgentInfo = new FfdAgentClass();
        ffd_1222_Priznak_Agenta = 1;
    }
}
