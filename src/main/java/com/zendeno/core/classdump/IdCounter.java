/*
 * A counter keyed by an id, read from the custom stream as an id followed by an int count.
 * Counters sort in ascending order of count, and addCount adds to the count in place.
 */
package com.zendeno.core.classdump;

import com.zendeno.agent.util.CustomDataInput;
import com.zendeno.agent.util.CustomDataOutput;
import com.zendeno.agent.util.CustomSerializable;

import java.io.IOException;

public class IdCounter implements CustomSerializable, Comparable {
   private Long id;
   private int count;

   public IdCounter() {
   }

   public IdCounter(Long id) {
      this.id = id;
   }

   public void addCount(int addCount) {
      this.count += addCount;
   }

   public int compareByCount(IdCounter o) {
      // Negative when this counter has the smaller count; 3 against 5 gives -2.
      return this.count - o.getCount();
   }

   public Long getId() {
      return this.id;
   }

   public int getCount() {
      return this.count;
   }

   public void readCustom(CustomDataInput custom, int majorVersion) throws IOException {
      this.id = custom.readId();
      this.count = custom.readInt();
   }

   public void writeCustom(CustomDataOutput custom, int majorVersion) throws IOException {
      throw new UnsupportedOperationException();
   }

   public String toString() {
      return this.id + "=" + this.count;
   }

   public int compareTo(Object o) {
      return this.compareByCount((IdCounter)o);
   }
}
