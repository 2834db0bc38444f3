/*
 * Names the string keys for passing a previous return in a bundle, each value equal to its field
 * name; every value ends in Return, so none equals a key in CheckInfoKeysClass.
 */
package ru.quametix.armcassa.keys;

// ключи для bundle передачи предыдущего возврата
public class KeysReturnInfo
{
   public final static String numCheckReturn = "numCheckReturn";
   public final static String nameChekaReturn = "nameChekaReturn";
   public final static String numSmenaReturn = "numSmenaReturn";
   public final static String sumChekaReturn = "sumChekaReturn";
   public final static String sumChekaItogoReturn = "sumChekaItogoReturn";
   public final static String dateChekaReturn = "dateChekaReturn";
   public final static String transCodeReturn = "transCodeReturn";
   public final static String typeOplataReturn = "typeOplataReturn";
}
