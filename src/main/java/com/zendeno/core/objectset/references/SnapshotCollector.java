package com.zendeno.core.objectset.references;

import com.zendeno.core.classdump.EntryKind;
import com.zendeno.core.classdump.ReferenceKey;
import com.zendeno.core.heapdump.HeapReader;

import java.io.IOException;
import java.util.Map;

/**
 * Groups the outgoing references of a set by locator: each referenced index goes to the entry of
 * its locator.
 */
class SnapshotCollector extends KeyedVisitor {

  private final Map entries;
  private final boolean deep;

  SnapshotCollector(HeapReader source, Map entries, boolean deep) {
    super(source);
    this.entries = entries;
    this.deep = deep;
  }

  @Override
  public void accept(ReferenceKey key, Long value) throws IOException {
    // Targets are taken before the key can be replaced, because they come from the original
    // holder.
    long[] targets = targetsOf(key, value);
    // In deep mode, a key with a holder is grouped under the key that resolveKey returns.
    if (deep && key.getHolder() != null) {
      key = getBuilder().resolveKey(key, true);
    }
    for (long target : targets) {
      ObjectGraphWalker.lookupEntry(key.getKey(), entries).add(EntryKind.SET, target, heap);
    }
  }
}
