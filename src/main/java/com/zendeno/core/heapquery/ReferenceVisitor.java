/*
 * Resolves a ReferenceLocator against a heap object and passes each referenced object id to an
 * ObjectIdConsumer. For map kinds it reads the object's map entries and keeps either keys or
 * values; for other kinds it traverses the object with a ClassReferenceVisitor.
 * dispatchNodeReferences exposes the per-kind lookup on a class dump to other classes in the
 * package. Nothing is returned; results arrive only through the consumer.
 */
package com.zendeno.core.heapquery;

import com.zendeno.core.classdump.ClassData;
import com.zendeno.core.classdump.ClassDump;
import com.zendeno.core.classdump.ClassId;
import com.zendeno.core.classdump.FieldInfo;
import com.zendeno.core.classdump.IntRecord;
import com.zendeno.core.classdump.ObjectIdRef;
import com.zendeno.core.classdump.ReferenceLocator;
import com.zendeno.core.classdump.ReferenceKind;
import com.zendeno.core.heapdump.HeapReader;

import java.io.IOException;
import java.util.Iterator;

public class ReferenceVisitor {

    HeapReader snapshot;

    public ReferenceVisitor(HeapReader reader) 
    {
        snapshot = reader;
    }

    public void visitReferences(int i, ReferenceLocator element, ObjectIdConsumer consumer)
        throws IOException 
    {
        // Id -1 yields no callbacks.
        if(i == -1)
            return;
        if(element.getKind().isMapReference())
        {
            // MAP_KEY selects keys; any other map kind selects values.
            boolean keys = element.getKind() == ReferenceKind.MAP_KEY;
            snapshot.visitEntries(i, true, new ReferenceCallbackAdapter(this, keys, consumer));
        } else
        {
            snapshot.traverse(i, new ClassReferenceVisitor(this, element, consumer));
        }
    }

    /**
     * Each case draws ids from a different part of the class dump, and kinds without a case pass
     * nothing. Null records and null ids are skipped rather than passed on.
     */
    private void visitNodeReferences(ClassDump classdump, ReferenceLocator element, ObjectIdConsumer consumer)
        throws IOException 
    {
        ClassData classdata = classdump.getClassInfo();
        switch(element.getKind()) 
        {
        default:
                break;

        case CONSTANT:
            for(Iterator iterator = classdump.getStaticRefs().iterator(); iterator.hasNext();)
            {
                IntRecord intrecord = (IntRecord)iterator.next();
                if(intrecord != null && intrecord.getId() != null)
                    consumer.accept(intrecord.getId());
            }

                break;

        case CLASS_LOADER:
            ClassId classid = classdump.getClassLoaderRef();
            if(classid != null && classid.getId() != null)
                consumer.accept(classid.getId());
                break;

        case SUPERCLASS:
                    if(classdata.getSuperclass() != null)
                    {
                        // The superclass's ClassData is mapped to its ClassDump so that the class
                        // object's id, not the ClassData, is passed on.
                        ClassDump superDump = (ClassDump)snapshot.getClassDumps().get(classdata.getSuperclass());
                        if(superDump != null)
                            consumer.accept(superDump.getId());
                    }
                break;

        case STATIC_FIELD:
                    // Finds the first static field with the locator's field name and reads index i
                    // of the references list, which runs parallel to the static field list.
                    int i = 0;
                    do
                    {
                        if(i >= classdata.getStaticFields().size())
                            break;
                        if(((FieldInfo)classdata.getStaticFields().get(i)).getName().equals(element.getFieldName()))
                        {
                            Object obj = classdump.getReferences().get(i);
                            // Only a Number value is passed; a non-numeric value, or no matching
                            // field at all, gives nothing.
                            if(obj instanceof Number)
                                consumer.accept(((Number)obj).longValue());
                            return;
                        }
                        i++;
                    } while(true);
                    return;

        case INTERFACES:
                    // This case reads getInstanceRefs, skipping null entries and null ids.
                    Iterator iterator = classdump.getInstanceRefs().iterator();
                    do
                    {
                        if(!iterator.hasNext())
                            break;
                        ObjectIdRef objectidref = (ObjectIdRef)iterator.next();
                        if(objectidref != null && objectidref.getId() != null)
                            consumer.accept(objectidref.getId());
                    } while(true);
                    break;
        }
    }

    /**
     * Static package-level entry so that classes outside ReferenceVisitor can reach the private
     * visitNodeReferences.
     */
    static void dispatchNodeReferences(ReferenceVisitor visitor, ClassDump classdump, ReferenceLocator element, ObjectIdConsumer consumer)
        throws IOException 
    {
        visitor.visitNodeReferences(classdump, element, consumer);
    }

}
