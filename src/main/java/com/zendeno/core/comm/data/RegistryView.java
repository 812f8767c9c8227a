/*
 * Read access to the id maps that ObjectRegistry exposes.
 */
package com.zendeno.core.comm.data;

import java.util.Map;

public interface RegistryView {
    Map getObjectsById();

    Map getDerivedById();

    Map getEffectiveMap();
}
