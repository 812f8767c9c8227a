/*
 * An id paired with a short kind, so the same id with different kinds counts as two distinct
 * values. It is written to and read from the custom stream as the id followed by the short, and it
 * serves as a key through equals and hashCode.
 */
package com.zendeno.core.classdump;

import com.zendeno.agent.util.CustomDataInput;
import com.zendeno.agent.util.CustomDataOutput;
import com.zendeno.agent.util.CustomSerializable;

import java.io.IOException;

public class TaggedId implements CustomSerializable {
   private Long id;
   private short kind;

   public TaggedId() {
   }

   public TaggedId(Long id, short kind) {
      // A null id is rejected here because writeCustom, equals and hashCode all use it directly.
      if(id == null) {
         throw new IllegalArgumentException("id must not be null");
      } else {
         this.id = id;
         this.kind = kind;
      }
   }

   public Long getId() {
      return this.id;
   }

   public short getKind() {
      return this.kind;
   }

   public void readCustom(CustomDataInput custom, int majorVersion) throws IOException {
      this.id = custom.readId();
      this.kind = custom.readShort();
   }

   public void writeCustom(CustomDataOutput custom, int majorVersion) throws IOException {
      custom.writeId(this.id.longValue());
      custom.writeShort(this.kind);
   }

   public String toString() {
      return this.id + ", " + this.kind;
   }

   public boolean equals(Object o) {
      if(this == o) {
         return true;
      } else if(o != null && this.getClass() == o.getClass()) {
         TaggedId taggedId = (TaggedId)o;
         if(this.kind != taggedId.kind) {
            return false;
         } else {
            return this.id.equals(taggedId.id);
         }
      } else {
         return false;
      }
   }

   public int hashCode() {
      // Mixes the id's hash with the kind: id 5 with kind 2 gives 31 times 5 plus 2, which is 157.
      return 31 * this.id.hashCode() + this.kind;
   }
}
