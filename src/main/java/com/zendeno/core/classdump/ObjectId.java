/*
 * Wraps one object id, read and written in the custom stream as a single id.
 */
package com.zendeno.core.classdump;

import com.zendeno.agent.util.CustomDataInput;
import com.zendeno.agent.util.CustomDataOutput;
import com.zendeno.agent.util.CustomSerializable;

import java.io.IOException;

public class ObjectId implements CustomSerializable {
   protected Long id;

   public ObjectId() {
   }

   public ObjectId(Long id) {
      this.id = id;
   }

   public Long getId() {
      return this.id;
   }

   public void setId(long id) {
      this.id = Long.valueOf(id);
   }

   public void readCustom(CustomDataInput custom, int majorVersion) throws IOException {
      this.id = custom.readId();
   }

   public void writeCustom(CustomDataOutput custom, int majorVersion) throws IOException {
      // The id must be set, since it is unboxed here.
      custom.writeId(this.id.longValue());
   }
}
