/*
 * Holds the stored dump of one class object: its ids, offset, sizes, depth, class loader
 * reference, two lists of reference records and the values of its static fields. The stream
 * constructor and writeDump use the same field order, and primitive static values are written only
 * where a flag allows. The static field descriptors read from the stream replace those of the
 * class's ClassData, so value slots line up with fields by index. getReferences pads the value
 * list with nulls to one slot per static field, and visitReferences, addReferencesTo and
 * updateToIndex all read or rewrite references through it.
 */
package com.zendeno.core.classdump;

import com.zendeno.agent.util.CustomDataInput;
import com.zendeno.agent.util.CustomDataOutput;
import com.zendeno.api.platform.util.SignatureParser;
import com.zendeno.core.heap.ObjectVisitor;
import com.zendeno.core.heapdump.HeapReader;
import com.zendeno.core.util.collections.map.ObjectIndex;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class ClassDump extends HeapItemDump
{
    /**
     * Entries are IntRecord in staticFieldRefs and ObjectIdRef in instanceFieldRefs, as the stream
     * constructor reads them; addReferencesTo reports the first as constants and the second as
     * implemented interfaces.
     */
    protected ArrayList staticFieldRefs, instanceFieldRefs;
    protected ClassId classLoaderRef;

    /**
     * Shared label instances returned by the three-argument richLabel.
     */
    private static final LabelText constantLabel       = new LabelText("constant");
    private static final LabelText classLoaderLabel   = new LabelText("classloader");
    private static final LabelText superclassLabel    = new LabelText("superclass");
    private static final LabelText interfaceLabel     = new LabelText("implements interface");

    /**
     * Starts with empty reference lists and a fresh class loader reference.
     */
    protected ClassDump(ObjectIndex heap)
        {
        super(heap, null);
        setType(HeapValueType.CONCRETE_CLASS);
        staticFieldRefs = new ArrayList();
        instanceFieldRefs = new ArrayList();
        classLoaderRef = new ClassId();
    }

    /**
     * Reads in the order writeDump writes. Only classId is converted to an internal id here; the
     * other ids stay as stored until updateToIndex. Once reading is done, the heap field is
     * switched to the reader's stream.
     */
    public ClassDump(ObjectIndex heap, HeapReader internalsReader, CustomDataInput in, int version) throws IOException
    {
        this(heap);
        loaded = true;
        classId = internalsReader.toInternalId(in.readId());
        id = in.readId();
        heapOffset = in.readId();
        instanceSize = in.readInt();
        depth = in.readInt();
        retainedSize = in.readLong();
        classLoaderRef.readCustom(in, version);
        int k = in.readInt();
        for (int j = 0; j < k; j++) {
            ObjectIdRef element = new ObjectIdRef();
            element.readCustom(in, version);
            instanceFieldRefs.add(element);
        }
        k = in.readInt();
        for (int j = 0; j < k; j++) {
            IntRecord element = new IntRecord();
            element.readCustom(in, version);
            staticFieldRefs.add(element);
        }
        ArrayList vars = new ArrayList();
        k = in.readInt();
        for (int j = 0; j < k; j++) {
            vars.add(new FieldInfo(getClassInfo(), in));
        }
        // The descriptors just read replace the class's static field list, so slot i of values
        // matches field i.
        getClassInfo().getStaticFields().clear();
        getClassInfo().getStaticFields().addAll(vars);
        hasData = in.readBoolean();
        for (Iterator<FieldInfo> iter = vars.iterator(); iter.hasNext(); )
            {
            FieldInfo element = iter.next();
            // Without the flag only object fields have a stored value; primitive slots get a null
            // so the indexes still match the field list.
            if (hasData || element.isObjectType()) {
                values.add(element.readValue(in));
            } else {
                values.add(null);
            }
        }
        this.heap = internalsReader.getStream();
    }

    /**
     * Writes what the stream constructor reads, converting classId back to an external id; the
     * remaining ids are written unchanged.
     */
    public void writeDump(HeapReader internalsReader, CustomDataOutput out) throws IOException
    {
        out.writeId(internalsReader.toExternalId(classId));
        out.writeId(id);
        out.writeId(heapOffset);
        out.writeInt(instanceSize);
        out.writeInt(depth);
        out.writeLong(retainedSize);
        classLoaderRef.writeCustom(out, 37);
        out.writeInt(instanceFieldRefs.size());
        for (Iterator<ObjectIdRef> iter = instanceFieldRefs.iterator(); iter.hasNext(); )
            {
            ObjectIdRef element = iter.next();
            element.writeCustom(out, 37);
        }
        out.writeInt(staticFieldRefs.size());
        for (Iterator<IntRecord> iter = staticFieldRefs.iterator(); iter.hasNext(); )
            {
            IntRecord element = iter.next();
            element.writeCustom(out, 37);
        }

        ArrayList staticFields = new ArrayList(getClassInfo().getStaticFields());
        out.writeInt(staticFields.size());
        for (Iterator<FieldInfo> iter = staticFields.iterator(); iter.hasNext(); )
            {
            FieldInfo element = iter.next();
            element.writeTo(out);
        }
        // Each field writes a value only if this flag or its object type allows, which keeps it in
        // step with the reader's skipping. The flag is set only when every primitive slot holds a
        // value of its field's type. An object field whose stored value does not match is
        // written as null so the stream stays aligned.
        boolean primitives = internalsReader.includesPrimitiveValues();
        for (int i = 0; i < staticFields.size(); i++)
            primitives &= ((FieldInfo)staticFields.get(i)).isObjectType() || values.size() > i && ((FieldInfo)staticFields.get(i)).matchesValue(values.get(i));
        out.writeBoolean(primitives);
        for (int i = 0; i < staticFields.size(); i++) {
            FieldInfo element = (FieldInfo)staticFields.get(i);
            if (primitives || element.isObjectType()) {
                if (values.size() > i && element.matchesValue(values.get(i)))
                    element.writeValue(out, values.get(i));
                else if (element.isObjectType())
                    element.writeValue(out, null);
            }
        }
    }

    @Override
    protected void readFields(CustomDataInput in, int version) throws IOException
        {
        throw new UnsupportedOperationException();
    }

    @Override
    public void load(HeapReader internalsReader, ObjectVisitor visitor, boolean readValues) throws IOException
    {
        throw new UnsupportedOperationException();
    }

    public ArrayList getInstanceRefs()
    {
        return instanceFieldRefs;
    }

    public ArrayList getStaticRefs()
    {
        return staticFieldRefs;
    }

    public ClassId getClassLoaderRef()
    {
        return classLoaderRef;
    }

    @Override
    public boolean canExpand()
    {
        // An id of -1 means no reference. The static-field check reads the references through
        // getReferences, which pads them; a null (unset) object slot is no reference either.
        if (classLoaderRef != null && classLoaderRef.getId() != -1)
            return true;

        // index follows the position in the static field list, since getReferences holds one slot
        // per static field.
        int index = 0;
        for (FieldInfo fieldInfo : (ArrayList<FieldInfo>)getClassInfo().getStaticFields())
        {
            if (fieldInfo.isObjectType() && getReferences().get(index) != null && (long)getReferences().get(index) != -1)
                return true;
            index++;
        }

        for (IntRecord staticFieldRef : (ArrayList<IntRecord>)staticFieldRefs)
        {
            if (staticFieldRef.getId() != -1)
                return true;
        }

        for (ObjectIdRef instanceFieldRef : (ArrayList<ObjectIdRef>)instanceFieldRefs)
        {
            if (instanceFieldRef.getId() != -1)
                return true;
        }

        return false;
    }

    /**
     * Gives a plain-text description for each reference kind. A static field reference uses
     * refInfo's index into the static field list and returns HTML with the field's verbose
     * signature and bold name. Unhandled kinds give null.
     */
    @Override
    public String describeRef(ReferenceLocator refInfo)
    {
        ReferenceKind edgeType = refInfo.getKind();
        switch (edgeType)
        {
            case INTERFACES:
                return "implemented interface";
            case CONSTANT:
                return "constant";
            case CLASS_LOADER:
                return "classloader";
            case SUPERCLASS:
                return "superclass";
            case STATIC_FIELD:
                FieldInfo field = (FieldInfo)getClassInfo().getStaticFields().get(refInfo.getIndex());
                return "<html>static " + SignatureParser.getVerbose(field.getSignature()) + " <b>" + field.getName() + "</b>";
            default:
                return null;
        }
    }

    /**
     * Like the three-argument form, but every label also names this class, e.g. "superclass class
     * java.util.HashMap".
     */
    @Override
    public LabelText richLabel(ReferenceLocator refInfo, boolean verboseOptional)
    {
        ReferenceKind edgeType = refInfo.getKind();
        switch (edgeType)
        {
            case CONSTANT:
                return new LabelText(ReferenceKind.CONSTANT.toString(), "constant of " + getClassName());
            case INTERFACES:
                return new LabelText(ReferenceKind.INTERFACES.toString(), "implements interface " + getClassName());
            case CLASS_LOADER:
                return new LabelText(ReferenceKind.CLASS_LOADER.toString(), "classloader " + getClassName());
            case SUPERCLASS:
                return new LabelText(ReferenceKind.SUPERCLASS.toString(), "superclass " + getClassName());
            case STATIC_FIELD:
                FieldInfo field = (FieldInfo)getClassInfo().getStaticFields().get(refInfo.getIndex());
                return new LabelText(field.getName(), "static {" + field.getName() + ":bold} of " + getClassName());
            default:
                return null;
        }
    }

    /**
     * Prefix used by the two-argument richLabel, e.g. "class int[ ]" for the class named "[I".
     */
    private String getClassName()
    {
        return "class " + getClassInfo().getTypeName();
    }

    /**
     * Shorter labels without the class name; every kind except static fields reuses the shared
     * constants.
     */
    @Override
    public LabelText richLabel(ReferenceLocator refInfo, boolean verboseOptional, boolean mouseInRef)
    {
        ReferenceKind edgeType = refInfo.getKind();
        switch (edgeType)
        {
            case CONSTANT:
                return constantLabel;
            case INTERFACES:
                return interfaceLabel;
            case CLASS_LOADER:
                return classLoaderLabel;
            case SUPERCLASS:
                return superclassLabel;
            case STATIC_FIELD:
                FieldInfo field = (FieldInfo)getClassInfo().getStaticFields().get(refInfo.getIndex());
                String name = field.getName();
                return new LabelText(name, "static {" + name + ":bold}");
            default:
                return null;
        }
    }

    @Override
    public String describeBold(boolean verboseOptional)
    {
        return "class {" + getClassInfo().getTypeName() + ":bold}";
    }

    /**
     * The lists are new, but the record objects inside are shared with the original, so setId on
     * an element, as updateToIndex does, affects both; only the class loader reference is copied
     * by id.
     */
    @Override
    public Object clone()
    {
        ClassDump copy = (ClassDump)super.clone();
        copy.staticFieldRefs = new ArrayList(staticFieldRefs);
        copy.instanceFieldRefs = new ArrayList(instanceFieldRefs);
        copy.classLoaderRef = new ClassId(classLoaderRef.getId());
        return copy;
    }

    /**
     * For 3 static fields and a stored list holding one value this returns [v, null, null]; with
     * no stored list it builds a list of nulls. The padded list is stored back into values, so
     * edits made through it persist.
     */
    @Override
    public ArrayList getReferences()
    {
        ArrayList refs = super.getReferences();
        if (refs == null)
        {
            refs = new ArrayList();
        }

        while (refs.size() < getClassInfo().getStaticFields().size())
            refs.add(null);

        this.values = refs;
        return refs;
    }

    /**
     * Visits the class itself first, then the object-typed static field values, then the
     * staticFieldRefs and instanceFieldRefs records, and last the class loader id, which is passed
     * without checking. An index error is logged and ends the walk early.
     */
    public void visitReferences(ObjectVisitor visitor) throws IOException
    {
        ArrayList refs = getReferences();

        try
        {
            visitor.visitObject(this, -1);

            for (int index = 0; index < getClassInfo().getStaticFields().size(); index++)
            {
                if (!((FieldInfo)getClassInfo().getStaticFields().get(index)).isObjectType())
                    continue;

                // unset static references are skipped
                Long ref = (Long)refs.get(index);
                if (ref != null)
                    visitor.visitReference(this, ref, false, -1);
            }

            for (int index = 0; index < getStaticRefs().size(); index++)
            {
                ObjectId objectRef = (ObjectId)getStaticRefs().get(index);
                if (objectRef != null && objectRef.getId() != null)
                    visitor.visitReference(this, objectRef.getId(), false, -1);
            }

            for (int index = 0; index < getInstanceRefs().size(); index++)
            {
                ObjectId objectRef = (ObjectId)getInstanceRefs().get(index);
                if (objectRef != null && objectRef.getId() != null)
                    visitor.visitReference(this, objectRef.getId(), false, -1);
            }

            visitor.visitReference(this, getClassLoaderRef().getId(), false, -1);
        }
        catch (IndexOutOfBoundsException ioobe)
            {
            System.err.println("ClassDump.visitReferences: " + ioobe);
        }
    }

    /**
     * Appends one ReferenceKey for each place that holds id: STATIC_FIELD with the field's index,
     * CONSTANT and INTERFACES with the record's index, and CLASS_LOADER and SUPERCLASS with index
     * 0. The superclass is matched through the context's class dump for this class's superclass
     * descriptor.
     */
    public void addReferencesTo(long id, Collection refs)
    {
        try
        {
            ArrayList refValues = getReferences();
            for (int index = 0; index < getClassInfo().getStaticFields().size(); index++) {
                if (!((FieldInfo)getClassInfo().getStaticFields().get(index)).isObjectType())
                    continue;

                // An unset static reference (a null slot) holds nothing.
                if (Long.valueOf(id).equals(refValues.get(index)))
                    refs.add(new ReferenceKey(ReferenceKind.STATIC_FIELD, this.classId, 0L, index, this));
            }

            for (int index = 0; index < getStaticRefs().size(); index++)
            {
                ObjectId objectRef = (ObjectId)getStaticRefs().get(index);
                if (objectRef != null && objectRef.getId() == id)
                    refs.add(new ReferenceKey(ReferenceKind.CONSTANT, this.classId, 0L, index, this));
            }

            for (int index = 0; index < getInstanceRefs().size(); index++)
            {
                ObjectId objectRef = (ObjectId)getInstanceRefs().get(index);
                if (objectRef != null && objectRef.getId() == id)
                    refs.add(new ReferenceKey(ReferenceKind.INTERFACES, this.classId, 0L, index, this));
            }

            if (getClassLoaderRef() != null && getClassLoaderRef().getId() == id)
            {
                refs.add(new ReferenceKey(ReferenceKind.CLASS_LOADER, this.classId, 0L, 0, this));
            }

            if (getClassInfo().getSuperclass() != null)
            {
                ClassDump superclassDump = (ClassDump)heap.getContext().getClassDumps().get(getClassInfo().getSuperclass());
                if (superclassDump != null && superclassDump.getId() == id)
                    refs.add(new ReferenceKey(ReferenceKind.SUPERCLASS, this.classId, 0L, 0, this));
            }
        }
        catch (IndexOutOfBoundsException ioobe)
        {
            System.err.println("ClassDump.addReferencesTo: " + ioobe);
        }
    }

    /**
     * Always true, even when canExpand finds nothing to follow.
     */
    @Override
    public boolean hasOutgoingReferences()
    {
        return true;
    }

    /**
     * Converts this dump's id and every stored reference to internal ids in place and returns the
     * same object. Primitive static slots are skipped, and classId is not converted here.
     */
    public HeapItemDump updateToIndex(HeapReader internals) throws IOException
    {
        id = internals.toInternalId(id);

        try
        {
            ArrayList refs = getReferences();

            for (int index = 0; index < getClassInfo().getStaticFields().size(); index++) {
                if (!((FieldInfo)getClassInfo().getStaticFields().get(index)).isObjectType())
                    continue;

                refs.set(index, internals.toInternalId((Long)refs.get(index)));
            }

            for (int index = 0; index < getStaticRefs().size(); index++) {
                ObjectId objectRef = (ObjectId)getStaticRefs().get(index);
                if (objectRef != null)
                    objectRef.setId(internals.toInternalId(objectRef.getId()));
            }

            for (int index = 0; index < getInstanceRefs().size(); index++) {
                ObjectId objectRef = (ObjectId)getInstanceRefs().get(index);
                if (objectRef != null)
                    objectRef.setId(internals.toInternalId(objectRef.getId()));
            }

            if (getClassLoaderRef() != null)
                getClassLoaderRef().setId(internals.toInternalId(getClassLoaderRef().getId()));
        }
        catch (IndexOutOfBoundsException ioobe)
            {
            System.err.println("ClassDump.updateToIndex: " + ioobe);
        }

        return this;
    }
}
