/*
 * A lazily loaded view of one object in a heap snapshot. A subclass's load reads the item's
 * header, and setHeap supplies the buffer; getReferences later seeks to dataOffset and lets the
 * subclass's readFields fill values, but only on the first call. Class data is looked up in the
 * heapClass index on first use and cached until describeClass swaps the index. Equality and
 * hashing use only the id. hasOutgoingReferences and addReferencesTo pair each value in values
 * with the field or array slot at the same position, and treat -1 as "no reference".
 */
package com.zendeno.core.classdump;

import com.zendeno.agent.util.CustomDataInput;
import com.zendeno.core.collection.ids.cache.ObjectCache;
import com.zendeno.core.heap.ObjectRecord;
import com.zendeno.core.heap.ObjectVisitor;
import com.zendeno.core.heapdump.HeapReader;
import com.zendeno.core.objectset.buffer.RandomAccessBuffer;
import com.zendeno.core.util.collections.map.ObjectIndex;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public abstract class HeapItemDump extends HeapItemClass implements ObjectRecord, Cloneable {
   /**
    * Cap on stored string values, counted before the surrounding quotes are added.
    */
   private static final int MAX_STRING_LENGTH = 10000;
   protected long id;
   public ArrayList values;
   protected int instanceSize;
   protected long retainedSize;
   protected ObjectIndex heapClass;
   protected boolean hasData;
   protected long heapOffset;
   protected long dataOffset;
   protected int depth;
   protected RandomAccessBuffer heap;
   protected boolean loaded = false;
   private boolean dataMissing;
   private ClassData classInfo;
   private String stringValue;

   public HeapItemDump(ObjectIndex heapClass, HeapItemClass hc) {
      super(hc);
      this.heapClass = heapClass;
      this.values = new ArrayList();
   }

   public ClassData classInfoFor(ReferenceLocator loc) {
      return this.classInfo;
   }

   public abstract String describeRef(ReferenceLocator loc);

   public abstract LabelText richLabel(ReferenceLocator loc, boolean showDeclaringClass);

   public abstract LabelText richLabel(ReferenceLocator loc, boolean simpleFirstItem, boolean showDeclaringClass);

   public abstract String describeBold(boolean bold);

   public void describeClass(ObjectIndex heapClass) {
      // Clears the cached class data and the retained size so that both are worked out again
      // against the new index.
      this.heapClass = heapClass;
      this.classInfo = null;
      this.retainedSize = 0L;
   }

   public long getId() {
      return this.id;
   }

   public void setId(long id) {
      this.id = id;
   }

   public ClassData getClassInfo() {
      // The lookup runs once; later calls return the cached object until describeClass resets it.
      if(this.classInfo == null) {
         this.classInfo = (ClassData)this.heapClass.get(this.getClassId());
      }

      return this.classInfo;
   }

   public ArrayList getReferences() {
      // Field data is read only once; setHeap must have been called and dataOffset set before the
      // first call.
      if(!this.loaded) {
         if(this.dataMissing) {
            throw new UnsupportedOperationException("this heap item has no data");
         }

         this.loaded = true;

         try {
            // The buffer is shared, so it is positioned at this item's data right before reading;
            // the major version comes from the buffer's context.
            this.heap.seek(this.dataOffset);
            // A fresh list is created so readFields appends into an empty list rather than after
            // leftover entries.
            this.values = new ArrayList();
            this.readFields(this.heap, this.heap.getContext().getVersion());
         } catch(IOException ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
         }
      }

      return this.values;
   }

   protected abstract void readFields(CustomDataInput input, int majorVersion) throws IOException;

   public abstract void load(HeapReader reader, ObjectVisitor visitor, boolean readValues) throws IOException;

   public long getRetainedSize() {
      return this.retainedSize;
   }

   public int getInstanceSize() {
      return this.instanceSize;
   }

   public int getDepth() {
      return this.depth;
   }

   public boolean isMarked() {
      return this.hasData;
   }

   public void setMarked(boolean marked) {
      this.hasData = marked;
   }

   public String getDisplayName() {
      return this.resolveName(this.heapClass);
   }

   public Object clone() {
      try {
         // The copy shares the heap buffer and the class data but gets its own values list, so
         // changes to one list do not show in the other.
         HeapItemDump copy = (HeapItemDump)super.clone();
         copy.values = new ArrayList(this.values);
         return copy;
      } catch(CloneNotSupportedException ex) {
         ex.printStackTrace();
         return null;
      }
   }

   public String getStringValue() {
      return this.stringValue;
   }

   public void setStringValue(String stringValue) {
      // Null becomes an empty string with no quotes; any other value is quoted. A 12000-character
      // string keeps its first 9997 characters plus "...", 10000 in all, and is stored as 10002
      // characters with the quotes.
      if(stringValue == null) {
         this.stringValue = "";
      } else {
         if(stringValue.length() > MAX_STRING_LENGTH) {
            stringValue = stringValue.substring(0, MAX_STRING_LENGTH - 3) + "...";
         }

         this.stringValue = "\"" + stringValue + "\"";
      }
   }

   public boolean canExpand() {
      return false;
   }

   public boolean isString() {
      // Needs the class data to be found in the index, since its name is compared with
      // java.lang.String.
      return this.getType() == HeapValueType.INSTANCE_OF_CLASS && this.getClassInfo().getName().equals("java.lang.String");
   }

   public long getHeapOffset() {
      return this.heapOffset;
   }

   public boolean equals(Object otherObj) {
      if(otherObj instanceof HeapItemDump) {
         HeapItemDump otherStub = (HeapItemDump)otherObj;
         return otherStub.id == this.id;
      } else {
         return false;
      }
   }

   public int hashCode() {
      // Folds the 64-bit id into an int: for id 0x100000002 the high word 1 is XORed into the low
      // word 2, giving 3.
      return (int)(this.id ^ this.id >>> 32);
   }

   public void setRetainedSize(long retainedSize) {
      this.retainedSize = retainedSize;
   }

   public void setDataMissing(boolean dataMissing) {
      this.dataMissing = dataMissing;
   }

   public boolean isDataMissing() {
      return this.dataMissing;
   }

   public int getClassIndex() {
      // Delegates to the heap buffer's context, so setHeap must have been called first.
      return this.heap.getContext().getClassIndex(this.id);
   }

   public boolean hasOutgoingReferences() {
      try {
         // Instance values line up with getAllInstanceFields by position; an object-typed field
         // whose value is -1 holds no reference.
         if(this.type == HeapValueType.INSTANCE_OF_CLASS) {
            List fields = this.getClassInfo().getAllInstanceFields();
            // Without data, any object-typed field is taken as a possible reference, so the answer
            // depends only on the class layout.
            if(this.dataMissing) {
               Iterator fieldIter = fields.iterator();

               do {
                  if(!fieldIter.hasNext()) {
                     return false;
                  }
               } while(!((FieldInfo)fieldIter.next()).isObjectType());

               return true;
            } else {
               ArrayList references = this.getReferences();

               for(int i = 0; i < references.size(); ++i) {
                  // The value of an object-typed field is expected to be a Long here.
                  if(((FieldInfo)fields.get(i)).isObjectType() && ((Long)references.get(i)).longValue() != -1L) {
                     return true;
                  }
               }

               return false;
            }
         } else if(this.type == HeapValueType.OBJECT_ARRAY) {
            if(this.dataMissing) {
               // With no element data, an object array is assumed to have references.
               return true;
            } else {
               Iterator refIter = this.getReferences().iterator();

               Object ref;
               do {
                  if(!refIter.hasNext()) {
                     return false;
                  }

                  ref = refIter.next();
               } while(!(ref instanceof Long) || ((Long)ref).longValue() == -1L);

               return true;
            }
         } else {
            return false;
         }
      } catch(IndexOutOfBoundsException ex) {
         // Arises when the item holds more values than its class declares fields; the item is then
         // reported as having no references.
         System.err.println("HeapItemDump.hasOutgoingReferences: " + ex);
         return false;
      }
   }

   /**
    * Adds a key for each field of an instance, or element of an object array, that holds id.
    */
   public void addReferencesTo(long id, Collection refs) {
      if(this.type != HeapValueType.INSTANCE_OF_CLASS && this.type != HeapValueType.OBJECT_ARRAY) {
         return;
      }
      ReferenceKind kind = this.type == HeapValueType.INSTANCE_OF_CLASS ? ReferenceKind.INSTANCE_FIELD : ReferenceKind.CLASS_ARRAY_CONTENT;
      // For arrays the field list stays null, so every element is checked; for instances a value
      // counts only if its position is within the field list and that field is object-typed.
      List fields = this.type == HeapValueType.INSTANCE_OF_CLASS ? this.getClassInfo().getAllInstanceFields() : null;
      List values = this.getReferences();
      for(int i = 0; i < values.size(); ++i) {
         Object value = values.get(i);
         if((fields == null || i < fields.size() && ((FieldInfo)fields.get(i)).isObjectType()) && value instanceof Long && ((Long)value).longValue() == id) {
            // The position i goes into the key as the field or element index, which
            // ReferenceLocator getIndex later returns to the describe and label methods.
            refs.add(new ReferenceKey(kind, this.classId, 0L, i, this));
         }
      }
   }

   public String toString() {
      return "HeapItemDump{type=" + this.type + ", classDesc=" + this.classInfo + ", id=" + this.id + '}';
   }

   public int getShallowSize() {
      return this.instanceSize;
   }

   /**
    * The index the reader numbered this item with: the id once it is in index form.
    */
   public long getIndex() {
      return this.id;
   }

   public void setCache(ObjectCache cache) {
   }

   /**
    * Must be set before getReferences, getClassIndex or any lazy read.
    */
   public void setHeap(RandomAccessBuffer snapshotFile) {
      this.heap = snapshotFile;
   }
}
