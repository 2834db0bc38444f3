// Stand-in for the vendor's PCL utilities library (com.alnolix.pclutilities.PclUtilities, Ingenico PCL):
// only the constructor the app calls. The pairing itself is kept by the app (pairing_mac.txt).
package com.alnolix.pclutilities;

import android.content.Context;

public class PclUtilities {

    public PclUtilities(Context context, String packageName, String fileName) {
    }
}
