/*
 * Holds one raw HashMap, created empty with the instance and handed out by reference.
 */
package com.zendeno.core.heap;

import java.util.HashMap;
import java.util.Map;

public class MapContainer {
    private Map map = new HashMap<>();

    public Map getMap() {
        return map;
    }
}
