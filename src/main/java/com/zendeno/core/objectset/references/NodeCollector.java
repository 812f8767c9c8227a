/*
 * Filters the (locator key, value) pairs of a reference walk against a set of locators. For each
 * match, every referenced index that targetsOf yields is added to the node set together with its
 * record.
 */
package com.zendeno.core.objectset.references;

import com.zendeno.core.classdump.ReferenceKey;
import com.zendeno.core.heap.ObjectSet;
import com.zendeno.core.heapdump.HeapReader;

import java.io.IOException;
import java.util.Set;

/**
 * Adds to a set the objects referenced through one of the selected locators.
 */
class NodeCollector extends KeyedVisitor {

  private final ObjectSet node;
  private final Set locators;

  NodeCollector(HeapReader source, ObjectSet node, Set locators) {
    super(source);
    this.node = node;
    this.locators = locators;
  }

  @Override
  public void accept(ReferenceKey key, Long value) throws IOException {
    if (locators.contains(key.getKey())) {
      for (long target : targetsOf(key, value)) {
        node.add(heap.getRecord((int) target), (int) target);
      }
    }
  }
}
