package com.belvovio.ddna.controller.verifiers.nodes;

import com.belvovio.ddna.controller.verifiers.extensions.XMLNodeListUtils;

import java.util.LinkedHashMap;
import java.util.List;

/** The VOL verification report: the nodes of each signed file, in the report's order. */
public class QDigitSign {

    private final LinkedHashMap<String, List<XMLNode>> orderedMap = new LinkedHashMap<>();

    public LinkedHashMap<String, List<XMLNode>> getOrderedMap() {
        return orderedMap;
    }

    /** True when every signature, countersignature and timestamp of every file is valid. */
    public boolean isValid() {
        for (List<XMLNode> nodes : orderedMap.values()) {
            if (!XMLNodeListUtils.isListValid(nodes))
                return false;
        }
        return true;
    }
}
