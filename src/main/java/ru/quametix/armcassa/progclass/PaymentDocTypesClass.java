/*
 * Integer codes 1 to 4 naming the four payment document types.
 */
package ru.quametix.armcassa.progclass;

public class PaymentDocTypesClass {
    public static final int PRIHOD = 1;//0x01
    public static final int RETURN_OF_PRIHOD = 2;//0x02
    public static final int RASHOD = 3;
    public static final int RETURN_OF_RASHOD = 4;
}
