/*
 * Joins RegistryView and ResponseSource and declares no members of its own.
 */
package com.zendeno.core.comm.data;

public interface CombinedResponse extends RegistryView, ResponseSource {

}
