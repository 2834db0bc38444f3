/*
 * Describes one operation as an id, type, index, name and input class, parsed from or written to a
 * text form. Parsing accepts a full form and a short id=name form, and anything else yields the
 * -1/"NONE" record. toString writes that record as "-1=-1,-1,NONE,-1", which parses back to the
 * same fallback because "-1" matches neither digit pattern.
 */
package com.ru.ingenico.jarcus2;

public class Operation {

    /**
     * Операция с оплатой товара
     */
    public static final int INPUT_PAYMENT = 0;
    /**
     * Операция подтверждения операции без оплаты товара
     */
    public static final int INPUT_CONFIRM = 2;
    /**
     *Операция запроса информации по карте
     */
    public static final int INPUT_INQUIRY = 3;
    /**
     * Отмена операции
     */
    public static final int INPUT_CANCEL = 1;
    public static final int INPUT_CASH_CREDIT = 4;
    /**
     * Операция с вызовом системы считывания кода карты
     */
    public static final int INPUT_CARD_CONTROL = 6;
    /**
     * Операция с использованием параметров.
     */
    public static final int INPUT_PAYMENT_WITH_PARAMS = 7;
    /**
     * Операция перехода в меню администратора
     */
    public static final int INPUT_ADMIN = 9;

    protected int type;
    protected int index;
    protected String name;
    protected int id;
    protected int inputClass;

    /**
     * Создает запись об операции. В случае, если передан не корректный паттерн,
     * создается запись <tt>Operation(-1, "NONE",-1,-1, -1)</tt>.
     * @param operationString Строка, содержащая кодировку операции, пример строки "605=0,1,ПРОДАЖА,0"
     */
    public Operation(String operationString) {
        if((operationString!=null && operationString.length() > 0)) {
                // Full form id=type,index,name,inputClass, where the name may itself contain
                // commas.
                if (operationString.matches("\\d+=\\d+,\\d+,.+,\\d+")) {
                    // A run of digits beyond int range makes parseInt throw NumberFormatException.
                    id = Integer.parseInt(operationString.substring(0, operationString.indexOf("=")));
                    String tmp = operationString.substring(operationString.indexOf("=") + 1);
                    String[] typeIndex = tmp.split(",");
                    type = Integer.valueOf(typeIndex[0]);
                    index = Integer.valueOf(typeIndex[1]);
                    // The name runs from after the second comma to the last one, so "1=0,1,A,B,2"
                    // gives the name "A,B" and the input class 2.
                    name = tmp.substring(tmp.indexOf(',', tmp.indexOf(',') + 1) + 1, tmp.lastIndexOf(','));
                    inputClass = Integer.valueOf(tmp.substring(tmp.lastIndexOf(',') + 1));
                    return;
                } else if (operationString.matches("\\d+=.+")){
                    // Splitting on every '=' keeps only the text before any second '=', so "7=a=b"
                    // gives the name "a".
                    String[] typeIndex = operationString.split("=");
                    id = Integer.parseInt(typeIndex[0]);
                    name = typeIndex[1];
                    return;
                }

        }
        type = inputClass  = -1;
        index = -1;
        name = "NONE";
        id = -1;
    }

    /**
     * Same values as the fallback used for unparseable strings.
     */
    public Operation() {
        this(-1, "NONE", -1, -1, -1);
    }

    public Operation(int id, String name, int type, int index, int inputClass) {
        this.name = name;
        this.id = id;
        this.type = type;
        this.index = index;
        this.inputClass = inputClass;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getInputClass() {
        return inputClass;
    }

    public void setInputClass(int inputClass) {
        this.inputClass = inputClass;
    }

    @Override
    public String toString(){
        // Writes the full form, which the string constructor parses back when every number is
        // non-negative.
        return String.valueOf(id) + "=" + String.valueOf(type)+","+index + "," + name +","+inputClass;
    }

}
