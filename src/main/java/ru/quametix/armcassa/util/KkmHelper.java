/*
 * Maps register parameters to values used elsewhere: a timeout multiplier chosen from baud, device
 * kind tip, model type and a reverse flag, and a display name for a device kind and model. Both
 * methods are plain switches over their arguments with no shared state.
 */
package ru.quametix.armcassa.util;

public class KkmHelper {

    // tip: 0 - модель не определена, 1 - Штрих, 2 - Атол, 3 - Zebra EZ-320, 4 - сервер чеков
    public static double getMultiplierTimeOut(int baud, int tip, int type, boolean isReverse){
        // Starts at 0.75, a value that survives only for tip 1 or 2 when baud is 11 to 20. At baud
        // <= 10, tip 1 gets 0.5 for types 0 and 1 and 1.0 for other types, tip 2 gets 0.5, tip 4
        // gets 1.25, and every other tip gets 1.0.
        double rt = 0.75;
        if(baud<=10){
            switch (tip) {
                case 0:
                    rt = 1.0;
                    break;
                case 1:
                    rt = ((type == 0) || (type == 1)) ? 0.5 : 1.0;
                    break;
                case 2:
                    rt = 0.5;
                    break;
                case 3:
                    rt = 1.0;
                    break;
                case 4:
                    rt = 1.25;
                    break;
                default:
                    rt = 1.0;
                    break;
            }
        }else {
            // Above 20 the multiplier is baud/10 in integer arithmetic, whatever tip is: baud 25
            // gives 2.0 and baud 39 gives 3.0.
            if (baud > 20)
            rt = baud/10;
            else {
                // For baud 11 to 20, tip 0 gives 1.0, tips 1 and 2 keep 0.75, tip 4 gives 1.5, and
                // tip 3 or an unknown tip gives 2.0.
                switch (tip) {
                    case 0:
                        rt = 1.0;
                        break;
                    case 1:
                    case 2:
                        // остается 0.75
                        break;
                    case 4:
                        rt = 1.5;
                        break;
                    default:
                        rt = 2.0;
                        break;
                }
            }
        }
        // isReverse overrides every baud result: 1.0 for tip 0–2, 2.0 for tip 4, and 1.5
        // otherwise.
        if (isReverse) {
            switch (tip) {
                case 0:
                case 1:
                case 2:
                    rt = 1.0;
                    break;
                case 4:
                    rt = 2.0;
                    break;
                default:
                    rt = 1.5;
                    break;
            }
        }
        return rt;
    }

    /**
     * ModelBit uses the same codes as tip above. Codes 1 and 2 are refined by type, and an unknown
     * type falls back to the generic family name, so (2, 5) gives the plain name for family 2. An
     * unknown ModelBit returns an empty string.
     */
    public static String getModelkkmName(int ModelBit, int type){
        String rt = "";
        switch (ModelBit) {
            case 0:
                rt = "модель не определена";
                break;
            case 1:
                switch (type){
                    case 0:
                        rt = "Штрих Мобайл Ф";
                        break;
                    case 1:
                        rt = "Штрих Нано Ф";
                        break;
                    case 2:
                        rt = "Штрих Азур-01Ф";
                        break;
                    default:
                        rt = "Штрих";
                        break;
                }
                break;
            case 2:
                switch (type){
                    case 0:
                        rt = "Атол 11Ф";
                        break;
                    case 1:
                        rt = "Атол 15Ф";
                        break;
                    default:
                        rt = "Атол";
                        break;
                }
                break;
            case 3:
                rt = "Zebra EZ-320Ф";
                break;
            case 4:
                rt = "Сервер чеков";
                break;
            default:
                break;
        }
        return rt;
    }


}
