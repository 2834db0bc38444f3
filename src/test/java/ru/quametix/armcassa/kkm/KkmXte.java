package ru.quametix.armcassa.kkm;

import java.util.ArrayList;

import ru.quametix.armcassa.progclass.XteFormatClass;
import ru.quametix.armcassa.progclass.XteFormatLine1AddClass;
import ru.quametix.armcassa.progclass.XteTovarClass;

/** Check lists for printCheck, built with the project's XTE writers as the sale screen builds them. */
final class KkmXte {

    private KkmXte() {
    }

    static XteFormatClass head(int type) {
        XteFormatClass h = new XteFormatClass();
        h.p1TypeCheck = String.valueOf(type);
        h.p7NameCassira = "Иванова";
        return h;
    }

    static ArrayList<String> check(XteFormatClass head, XteTovarClass... items) {
        XteFormatLine1AddClass add = new XteFormatLine1AddClass();
        add.p2NumCassa = "1";
        add.p3NumShift = "1";
        ArrayList<String> l = new ArrayList<>();
        l.add(head.getStrLineFromAllParams() + "$@$" + add.getStrLineAddFromAllParams());
        for (XteTovarClass t : items)
            l.add(t.getStrLineFromAllParams());
        return l;
    }

    /** Cash sale (1) or return (2) of the given goods, paid with the given cash. */
    static ArrayList<String> cash(int type, String paid, XteTovarClass... items) {
        XteFormatClass h = head(type);
        h.p2TypeOplata = "1";
        h.p5SumOplata = paid;
        h.p16SumNal = paid;
        return check(h, items);
    }

    static XteTovarClass item(String name, String qty, String price) {
        XteTovarClass t = new XteTovarClass();
        t.p1TovName = name;
        t.p2TovKolvo = qty;
        t.p3TovPrice = price;
        t.p10RealPriceS = price;
        t.p9CodeNG = "5";
        return t;
    }

    /** Cash in (5) / out (6), X (3), Z (4) and other one-line documents. */
    static ArrayList<String> doc(int type, String sum) {
        XteFormatClass h = head(type);
        h.p5SumOplata = sum;
        return check(h);
    }

    /** Correction check 37/38 on its own initiative (type 0), cash and cashless sums. */
    static ArrayList<String> correction(int type, String nal, String beznal) {
        XteFormatClass h = head(type);
        h.p16SumNal = nal;
        h.p14SumBeznal = beznal;
        h.p13CodeClient = "0";
        return check(h);
    }
}
