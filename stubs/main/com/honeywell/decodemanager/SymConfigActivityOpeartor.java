// Stand-in for the Honeywell Dolphin SDK symbology configuration accessor returned by DecodeManager.getSymConfigActivityOpeartor(), not available from any registry.
package com.honeywell.decodemanager;

import java.util.ArrayList;
import java.util.List;

public class SymConfigActivityOpeartor {
    private final DecodeManager manager;

    SymConfigActivityOpeartor(DecodeManager manager) {
        this.manager = manager;
    }

    /** Ids of the symbologies currently enabled on the decoder. */
    public List<Integer> getAllSymbologyId() {
        return new ArrayList<>(manager.enabledSymbologies());
    }
}
