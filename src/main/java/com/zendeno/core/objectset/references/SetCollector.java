/*
 * Base for visitors that file each accepted reference under a per-locator ReferenceEntry in a map
 * shared with the caller, leaving what is stored to collect. init must supply the map before any
 * accept call, and setExpectedValue selects the target whose incoming references count.
 */
package com.zendeno.core.objectset.references;

import com.zendeno.core.classdump.ReferenceKey;
import com.zendeno.core.classdump.ReferenceEntry;
import com.zendeno.core.classdump.ReferenceLocator;
import com.zendeno.core.heap.ObjectRecord;
import com.zendeno.core.heapdump.HeapReader;

import java.io.IOException;
import java.util.Map;

abstract class SetCollector extends KeyedVisitor {
  private Map entries;
  protected boolean deep;
  protected int expectedValue;

  protected abstract void collect(ReferenceLocator key, ReferenceEntry entry, ObjectRecord holder) throws IOException;

  public SetCollector(HeapReader heap) {
    super(heap);
  }


  public SetCollector init(Map entries, boolean deep) {
    this.entries = entries;
    this.deep = deep;
    return this;
  }

  public void setExpectedValue(int value) {
    expectedValue = value;
  }

  @Override
  public void accept(ReferenceKey key, Long value) throws IOException {
    // A null value, as sent for object array content, is accepted for any target.
    if (value == null || value.intValue() == expectedValue) {
      if (key.getHolder() != null && deep) {
        key = getBuilder().resolveKey(key, true);
      }

      // The entry is looked up, or created, from the resolved locator, so deep mode groups
      // references under resolved keys.
      collect(key.getKey(), ObjectGraphWalker.lookupEntry(key.getKey(), entries), key.getHolder());
    }
  }


}
