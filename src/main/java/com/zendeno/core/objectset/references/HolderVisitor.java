package com.zendeno.core.objectset.references;

import com.zendeno.core.objectset.heapquery.IdCallback;
import com.zendeno.core.util.collection.set.IdSet;

import java.io.IOException;

class HolderVisitor  implements IdCallback {

  final IdSet[] sets;
  final ObjectGraphWalker walker;

  HolderVisitor(ObjectGraphWalker walker, IdSet[] sets) {
    this. walker = walker;
    this.sets = sets;
  }

  /**
   * Adds to whatever set cell 0 holds at call time; the walker swaps in a fresh set for each step.
   */
  public void accept(long id) throws IOException {
    sets[0].add(id);
  }
}
