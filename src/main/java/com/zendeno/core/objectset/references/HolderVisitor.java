/*
 * Adds every id it receives, unfiltered, to the set in sets[0]; the caller owns that one-slot
 * array and reads the filled set from it after the walk.
 */
package com.zendeno.core.objectset.references;

import com.zendeno.core.heapquery.ObjectIdConsumer;
import com.zendeno.core.util.collections.sets.IdSet;

import java.io.IOException;

class HolderVisitor  implements ObjectIdConsumer {

  final IdSet[] sets;
  final ObjectGraphWalker walker;

  HolderVisitor(ObjectGraphWalker walker, IdSet[] sets) {
    this. walker = walker;
    this.sets = sets;
  }

  public void accept(long id) throws IOException {
    sets[0].add(id);
  }
}
