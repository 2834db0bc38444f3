package ru.quametix.armcassa.keys;

public class MetricsKeys
{
   /**
    * Unlike the other key classes, these fields are not final and so are not compile-time
    * constants. Assigning one changes the key used by every later lookup.
    */
   public static String quantPos = "quantPos";              // кол-во позиций чека
   public static String sumNeed3Dis = "sumNeed3Dis";        // сумма 3-й скидки по подарочному сертификату
   public static String sumTov = "sumTov";                  // сумма по товару
   public static String sumSkTovPr = "sumSkTovPr";          // общая сумма скидок по процентным товарам
   public static String skPrNaCheck = "skPrNaCheck";        // процент скидки на чек
   public static String skRubNaCheck = "skRubNaCheck";      // скидка на чек в рублях
   public static String skPr3Dis = "skPr3Dis";              // процент скдики по подарочному сертификату
   public static String sumSkTovRub = "sumSkTovRub";        // сумма индивидуальных скидок в рублях
   public static String sumSkTotal = "sumSkTotal";          // сумма всех скидок
   public static String sumSkPr = "sumSkPr";                // сумма процентной скидки
   public static String sumKOplate = "sumKOplate";          // сумма к оплате всего
   public static String sdacha = "sdacha";                  // сдача
   /**
    * sumBeznal and sumBoomCard hold the same strings as the CheckInfoKeysClass keys of those
    * names.
    */
   public static String sumBeznal = "sumBeznal";            // сумма по банковской карте
   public static String curSumBeznal = "curSumBeznal";      // текущая сумма по банковской карте
   public static String numPos = "numPos";                  // номер позиции начиная с 1
   public static String sumBoomCard = "sumBoomCard";        // сумма основного узла Бумкард
   public static String realSkidkaSertif = "realSkidkaSertif";    // сумма скидки в рублях сертификата
}
