/*
 * One weighted edge between two ids, read from the custom stream as source id, target id, size and
 * count. Writing is not supported, and the payload is a caller-attached slot that is not
 * serialized. CallTreeNode keeps these records as its edges.
 */
package com.zendeno.core.classdump;

import com.zendeno.agent.util.CustomDataInput;
import com.zendeno.agent.util.CustomDataOutput;
import com.zendeno.agent.util.CustomSerializable;

import java.io.IOException;

public class ReferenceRecord implements CustomSerializable {
   private Long fromId;
   private Long toId;
   private long size;
   private int count;
   private Object payload;

   public void readCustom(CustomDataInput custom, int majorVersion) throws IOException {
      // Reads the source id, target id, size and count, in that order.
      this.fromId = custom.readId();
      this.toId = custom.readId();
      this.size = custom.readLong();
      this.count = custom.readInt();
   }

   public void writeCustom(CustomDataOutput custom, int majorVersion) throws IOException {
      throw new UnsupportedOperationException();
   }

   public Long getFromId() {
      return this.fromId;
   }

   public Long getToId() {
      return this.toId;
   }

   public long getSize() {
      return this.size;
   }

   public int getCount() {
      return this.count;
   }

   public Object getPayload() {
      return this.payload;
   }

   public void setPayload(Object payload) {
      this.payload = payload;
   }

   public String toString() {
      // Renders as, for example, "3 -> 9: 512 (4)".
      return this.fromId + " -> " + this.toId + ": " + this.size + " (" + this.count + ")";
   }
}
