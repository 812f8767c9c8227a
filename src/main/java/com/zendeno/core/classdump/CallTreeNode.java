/*
 * A node of a call tree that is read from a custom binary stream: readCustom fills its id and its
 * total, inherited and call-count figures, while the outgoing edges are added one by one through
 * addEdge as ReferenceRecord objects. The payload is a free slot that callers attach with
 * setPayload and that is never serialized. Writing a node is not supported, so nodes come only
 * from a stream or from the two constructors.
 */
package com.zendeno.core.classdump;

import com.zendeno.agent.util.CustomDataInput;
import com.zendeno.agent.util.CustomDataOutput;
import com.zendeno.agent.util.CustomSerializable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class CallTreeNode implements CustomSerializable {
   private Long id;
   private Collection edges;
   private long total;
   private int calls;
   private long inherited;
   private Object payload;

   public CallTreeNode() {
      // Both constructors start with an empty, mutable edge list, so getEdges never returns null
      // and addEdge can be called right away.
      this.edges = new ArrayList();
   }

   public CallTreeNode(Long id) {
      this.edges = new ArrayList();
      this.id = id;
   }

   public Long getId() {
      return this.id;
   }

   public Collection getEdges() {
      return this.edges;
   }

   public void addEdge(ReferenceRecord edge) {
      this.edges.add(edge);
   }

   public long getTotal() {
      return this.total;
   }

   public int getCalls() {
      return this.calls;
   }

   public long getInherited() {
      return this.inherited;
   }

   public Object getPayload() {
      return this.payload;
   }

   public void setPayload(Object payload) {
      this.payload = payload;
   }

   public void setInherited(long inherited) {
      this.inherited = inherited;
   }

   public void setTotal(long total) {
      this.total = total;
   }

   /**
    * Reads the id, the total, the inherited value and the call count, in that order; the edge list
    * and the payload are left as they are.
    */
   public void readCustom(CustomDataInput custom, int majorVersion) throws IOException {
      this.id = custom.readId();
      this.total = custom.readLong();
      this.inherited = custom.readLong();
      this.calls = custom.readInt();
   }

   public void writeCustom(CustomDataOutput custom, int majorVersion) throws IOException {
      throw new UnsupportedOperationException();
   }

   public String toString() {
      // Renders as, for example, "7: total: 120, inh: 40, calls: 3".
      return this.id + ": total: " + this.total + ", inh: " + this.inherited + ", calls: " + this.calls;
   }
}
