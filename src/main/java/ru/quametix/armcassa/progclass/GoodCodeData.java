package ru.quametix.armcassa.progclass;

import org.simpleframework.xml.Attribute;

//Код маркировки товаров (КМ) 
public class GoodCodeData 
{
    /**
     * Simple XML writes each field as an attribute named after the field, so renaming a field
     * changes the XML.
     */
    @Attribute
    public String stampType = "05";         //Тип кода маркировки товаров  (FFD_1162)
    @Attribute
    public String kizStamp = "";          //КИЗ маркировки товара (FFD_1202)
    @Attribute
    public long GTIN = 0;                 //Глобальный идентификационный номер торговой единицы (FFD_1163).
}
