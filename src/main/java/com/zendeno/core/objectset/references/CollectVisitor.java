/*
 * Copies into target each reported id that is also a member of filter, looking up its record in
 * the walker's heap by the id narrowed to int.
 */
package com.zendeno.core.objectset.references;

import com.zendeno.core.heap.ObjectSet;
import com.zendeno.core.heapquery.ObjectIdConsumer;

import java.io.IOException;

class CollectVisitor implements ObjectIdConsumer {

  final ObjectSet filter;
  final ObjectSet target;
  final ObjectGraphWalker walker;

  CollectVisitor(ObjectGraphWalker walker, ObjectSet filter, ObjectSet target) {
    this.walker = walker;
    this.filter = filter;
    this.target = target;
  }


  public void accept(long id) throws IOException {
    if (filter.contains(id)) {
      target.add(walker.source.getRecord((int) id), (int) id);
    }
  }
}
