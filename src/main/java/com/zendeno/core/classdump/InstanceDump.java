/*
 * The instance-of-class kind of heap item. load reads the item's header from the snapshot stream
 * in a fixed order and then hands over to the subclass's readExtra. getReferences pads the field
 * values to one slot per declared instance field, so the describe and label methods can use a
 * ReferenceLocator index straight into getAllInstanceFields. Labels come in two markups: HTML from
 * describeRef, and a brace form such as "{name:bold}" from richLabel and describeBold.
 */
package com.zendeno.core.classdump;

import com.zendeno.api.platform.util.SignatureParser;
import com.zendeno.core.heap.ObjectVisitor;
import com.zendeno.core.heapdump.HeapReader;
import com.zendeno.core.util.collections.map.ObjectIndex;

import java.io.IOException;
import java.util.ArrayList;

public abstract class InstanceDump extends HeapItemDump {
    public InstanceDump(ObjectIndex heapClass, HeapItemClass hc) {
        super(heapClass, hc);

        // The type is fixed at construction, so the base class's reference checks treat every
        // subclass as an instance.
        setType(HeapValueType.INSTANCE_OF_CLASS);
    }

    protected abstract void readExtra(ObjectVisitor context) throws IOException;

    @Override
    public ArrayList getReferences() {
        ArrayList refs = super.getReferences();

        if(refs == null) {
            refs = new ArrayList();
        }

        // Pads with null up to the number of declared instance fields, so a field index never runs
        // past the end of the list; values then points at the padded list.
        while(refs.size() < getClassInfo().getAllInstanceFields().size()) {
            refs.add(null);
        }

        values = refs;
        return refs;
    }

    @Override
    public void load(HeapReader snapshot, ObjectVisitor visitor, boolean readValues) throws IOException {
        heap = snapshot.getStream();

        // The class id is read first and turned into its internal form, because the size fallback
        // below looks up the class through it.
        classId = snapshot.toInternalId(heap.readId());
        id = heap.readId();
        heapOffset = heap.readId();
        instanceSize = heap.readInt();

        // A stored size of 0 means the size is taken from the class data.
        if(instanceSize == 0) {
            instanceSize = getClassInfo().getInstanceSize();
        }

        depth = heap.readInt();

        readExtra(visitor);
    }

    @Override
    public String describeRef(ReferenceLocator loc) {
        // Special reference kinds have no field, so only the kind is shown in bold.
        if(loc.getKind().isSpecial()) {
            return "<html><b>" + loc.getKind() + "</b>";
        }

        FieldInfo field = (FieldInfo) getClassInfo().getAllInstanceFields().get(loc.getIndex());
        StringBuilder buf = new StringBuilder();
        buf.append("<html>");
        buf.append(SignatureParser.getVerbose(field.getSignature()));
        buf.append(" <b>");
        buf.append(field.getName());
        buf.append("</b>");

        ClassData declaringClass = field.getDeclaringClass();

        // Adds a grey note when the field's declaring class is not this object's own class, such
        // as a field inherited from a superclass.
        if(classId != declaringClass.getObjectId()) {
            buf.append(" <font color=\"808080\">(declared by ");
            buf.append(declaringClass.getName());
            buf.append("</font>)");
        }

        return buf.toString();
    }

    @Override
    public LabelText richLabel(ReferenceLocator loc, boolean showDeclaringClass) {
        if(loc.getKind().isSpecial()) {
            StringBuilder buf = new StringBuilder();
            buf.append("{");
            buf.append(loc.getKind());
            buf.append(":bold} of ");
            buf.append(getDisplayName());

            return new LabelText(loc.getKind().toString(), buf.toString());
        }

        FieldInfo field = (FieldInfo) getClassInfo().getAllInstanceFields().get(loc.getIndex());
        StringBuilder buf = new StringBuilder();
        buf.append("{");
        buf.append(field.getName());
        buf.append(":bold} of ");
        buf.append(getDisplayName());

        // Declaring classes are compared as objects, so the note appears only when the field comes
        // from a different ClassData instance.
        if(showDeclaringClass && getClassInfo() != field.getDeclaringClass()) {
            buf.append(" {(declared by ");
            buf.append(field.getDeclaringClass().getName());
            buf.append(')');
            // The ":f:(128,128,128)" suffix marks the bracketed note to be drawn in grey.
            buf.append(":f:(128,128,128)}");
        }

        return new LabelText(field.getName(), buf.toString());
    }

    @Override
    public LabelText richLabel(ReferenceLocator loc, boolean simpleFirstItem, boolean showDeclaringClass) {
        if(loc.getKind().isSpecial()) {
            StringBuilder buf = new StringBuilder();
            // simpleFirstItem leaves the kind as plain text; otherwise it is wrapped in bold
            // markup. Both paths end with a single space.
            if(simpleFirstItem) {
                buf.append(loc.getKind());
            } else {
                buf.append("{");
                buf.append(loc.getKind());
                buf.append(":bold}");
            }

            buf.append(' ');

            return new LabelText(loc.getKind().toString(), buf.toString());
        }

        FieldInfo field = (FieldInfo) getClassInfo().getAllInstanceFields().get(loc.getIndex());
        StringBuilder buf = new StringBuilder();
        if(simpleFirstItem) {
            buf.append(field.getName());
        } else {
            buf.append("{");
            buf.append(field.getName());
            buf.append(":bold}");
        }

        if(showDeclaringClass && getClassInfo() != field.getDeclaringClass()) {
            buf.append(" {(declared by ");
            buf.append(field.getDeclaringClass().getName());
            buf.append(')');
            buf.append(":f:(128,128,128)}");
        }

        buf.append(' ');

        return new LabelText(field.getName(), buf.toString());
    }

    @Override
    public String describeBold(boolean bold) {
        if(bold) {
            return "{" + getDisplayName() + ":bold}";
        } else {
            return getDisplayName();
        }
    }

    @Override
    public ClassData classInfoFor(ReferenceLocator loc) {
        // The locator's index must refer to a field, since it indexes the instance field list
        // directly.
        FieldInfo field = (FieldInfo) getClassInfo().getAllInstanceFields().get(loc.getIndex());
        return field.getDeclaringClass();
    }
}
