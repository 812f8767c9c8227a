/*
 * Tracks, for one target object at a time, whether any reported reference matches the locators of
 * interest. It adds matches to the shared nodes set: the referencing holder on every match in
 * holders mode, otherwise the target once. reset must be called before each target's referrers are
 * visited, and isFound then tells the caller whether anything matched.
 */
package com.zendeno.core.objectset.references;

import com.zendeno.core.classdump.ReferenceKey;
import com.zendeno.core.heap.ObjectRecord;
import com.zendeno.core.heap.ObjectSet;
import com.zendeno.core.heapdump.HeapReader;

import java.io.IOException;
import java.util.Set;

class HolderTracker extends TrackingVisitor {

  private boolean holdersMode;
  private int id;
  private boolean found;


  public HolderTracker(HeapReader heap, boolean holders,
                       ObjectSet nodes, Set locators) {
    super(heap, nodes, locators);
    this.holdersMode = holders;
  }

  public void reset(int index) {
    found = false;
    this.id = index;
  }

  @Override
  public void accept(ReferenceKey key, Long value) throws IOException {
    // In deep mode, keys that have a holder are resolved before the locator check, so the match
    // uses the resolved locator.
    if (deep && key.getHolder() != null) {
      key = getBuilder().resolveKey(key, true);
    }

    // A null value, sent for object array content, matches whatever target is current.
    if (value == null || value.intValue() == id) {
      if (locators.contains(key.getKey())) {
        // HOLDERS records the referencing holder on every match. Other modes record the target
        // itself, once per reset.
        if (holdersMode) {
          record(key.getHolder());
        } else if (!found) {
          record(heap.getRecord(id));
        }
      }

    }
  }

  private void record(ObjectRecord ref) {
    // Setting found here makes later matches for the same target skip the non-holders branch and
    // lets collectSet see that a match occurred.
    found = true;
    nodes.add(ref, (int) ref.getIndex());
  }

  public boolean isFound() {
    return found;
  }
}
