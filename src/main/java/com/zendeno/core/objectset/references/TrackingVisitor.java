package com.zendeno.core.objectset.references;

import com.zendeno.core.heap.ObjectSet;
import com.zendeno.core.heapdump.HeapReader;

import java.util.Set;

/**
 * Base of the visitors that add to a result set the references of selected locators.
 */
abstract class TrackingVisitor extends KeyedVisitor {

  /**
   * The constructor does not set this, so it stays false until a subclass assigns it.
   */
  protected boolean deep;
  protected final Set locators;
  protected final ObjectSet nodes;

  TrackingVisitor(HeapReader heap, ObjectSet nodes, Set locators) {
    super(heap);
    this.nodes = nodes;
    this.locators = locators;
  }
}
