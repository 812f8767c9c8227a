/*
 * Describes one class of a heap dump: its name, loader, ids, static and instance field lists and
 * superclass link, plus a per-class reference id set and value statistics. readCustom fills the
 * descriptor from a stream. After that, getSuperclass resolves the superclass lazily through the
 * heap index given at construction, and the inherited-field and size queries walk that chain.
 * Array classes are recognised only from the JVM-style name, so getArrayType, getTypeKind and the
 * type-name helpers all derive from className. A separate readFrom/writeTo pair stores only the
 * optional reference id set and the HeapStats, and both sides must use the same id set type.
 */
package com.zendeno.core.classdump;

import com.zendeno.agent.util.CustomDataInput;
import com.zendeno.agent.util.CustomDataOutput;
import com.zendeno.agent.util.CustomSerializable;
import com.zendeno.api.platform.descriptors.ClassDescriptor;
import com.zendeno.core.comm.data.ComponentType;
import com.zendeno.core.heapdump.HeapReader;
import com.zendeno.core.store.ClassEntry;
import com.zendeno.core.store.idset.IdSetType;
import com.zendeno.core.util.collections.IdCollection;
import com.zendeno.core.util.collections.map.ObjectIndex;
import com.zendeno.core.util.collections.sets.IdSet;
import com.zendeno.core.util.factory.IdSetFactory;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;

public class ClassData implements CustomSerializable, ClassDescriptor, ClassEntry
{
    /**
     * Heap id of the class object; for synthetic array descriptors it holds the value type's code
     * instead.
     */
    protected long objectId;
    protected String className;
    private String loaderName;
    protected ArrayList staticFields;
    protected ArrayList instanceFields;
    private Long superclassId;
    private boolean flagged;
    protected boolean hasFieldData;

    private ComponentType kind;
    private ObjectIndex heap;
    private ClassData superclass;
    /**
     * Cached result of getAllInstanceFields; it is built once and is not refreshed if the field
     * lists change later.
     */
    private ArrayList allInstanceFields;
    private Long classLoaderId;
    private Long moduleId;
    private Long protectionDomainId;
    private String displayName;
    private int instanceSize;
    private int staticSize;
    protected HeapStats fieldValues;
    protected boolean isClassClass;
    /**
     * Created on the first cacheValue call and dropped by releaseValues; null means no ids are
     * stored, which writeTo records as a false flag.
     */
    private IdSet referenceStore;
    /**
     * -1 means not yet counted; getReferenceFieldCount fills it on first use.
     */
    private int referenceFieldCount = -1;

    /**
     * Builds a synthetic descriptor for a value type, e.g. INT_ARRAY gives the name "[I" and an
     * objectId equal to that type's code.
     */
    public ClassData(HeapValueType typeCode)
    {
        className = makeArrayName(typeCode);
        objectId = typeCode.getCode();
        fieldValues = new HeapStats(typeCode, 0L);
    }

    /**
     * The heap index given here is what getSuperclass uses to resolve superclassId; the other
     * constructors leave it unset.
     */
    public ClassData(ObjectIndex heap)
    {
        this.heap = heap;
    }

    public ClassData()
    {
    }

    /**
     * Copies only the name and id; fields, loader, sizes and statistics stay at their defaults.
     */
    protected ClassData(ClassData origData)
    {
        className = origData.className;
        objectId  = origData.objectId;
    }

    /**
     * The set type is used only when the set is first created; later calls add to the existing set
     * whatever type they pass.
     */
    public void cacheValue(long refId, IdSetType idSetType)
    {
        if (referenceStore == null)
            referenceStore = IdSetFactory.create(idSetType);
        referenceStore.add(refId);
    }

    /**
     * Skips a record written by writeTo without an id set; a true presence flag means an id set
     * follows whose length this method cannot skip, so it fails instead.
     */
    public static void skipFieldValues(DataInput in) throws IOException
    {
        if (in.readBoolean())
            throw new IOException("can only skip empty lists");
        HeapStats.skipHeader(in);
    }

    /**
     * Reads the layout writeTo produces: a presence flag, the id set when the flag is true, then
     * the field value statistics. When the flag is false the current reference set is left as it
     * is.
     */
    public void readFrom(DataInput in, HeapReader internalsReader, IdSetType idSetType) throws IOException
    {
        if (in.readBoolean())
            referenceStore = IdSetFactory.read(idSetType, in);

        fieldValues = new HeapStats(in, internalsReader);
    }

    /**
     * The boolean comes first so readFrom and skipFieldValues know whether an id set follows;
     * fieldValues must not be null here.
     */
    public void writeTo(DataOutput out, HeapReader internalsReader) throws IOException
    {
        if (referenceStore == null)
            out.writeBoolean(false);
        else
        {
            out.writeBoolean(true);
            referenceStore.write(out);
        }

        fieldValues.writeTo(out, internalsReader);
    }

    public IdCollection getReferenceStore()
    {
        return referenceStore;
    }

    private String makeArrayName(HeapValueType typeCode)
    {
        return "[" + arrayTypeCode(typeCode);
    }

    /**
     * Plain classes and java.lang.Class count as instance types; an array counts only when its
     * name is the synthetic one, so "[I" qualifies while "[[I" (kind OBJECT_ARRAY, synthetic name
     * "[L<class>") does not.
     */
    public boolean isInstanceType()
    {
        HeapValueType typeCode = getTypeKind();
        if (typeCode == HeapValueType.INSTANCE_OF_CLASS || typeCode == HeapValueType.CONCRETE_CLASS)
            return true;
        else
            return makeArrayName(typeCode).equals(className);
    }

    /**
     * Inverse of arrayTypeFor, used to build synthetic names; OBJECT_ARRAY gets a placeholder
     * element name and any non-array type throws.
     */
    private String arrayTypeCode(HeapValueType typeCode)
    {
        switch (typeCode)
        {
            case OBJECT_ARRAY:
                return "L<class>";
            case BOOLEAN_ARRAY:
                return "Z";
            case BYTE_ARRAY:
                return "B";
            case CHAR_ARRAY:
                return "C";
            case DOUBLE_ARRAY:
                return "D";
            case FLOAT_ARRAY:
                return "F";
            case INT_ARRAY:
                return "I";
            case LONG_ARRAY:
                return "J";
            case SHORT_ARRAY:
                return "S";
            default:
                throw new RuntimeException("unknown type " + typeCode);
        }
    }

    public long getObjectId()
    {
        return objectId;
    }

    public String getName()
    {
        return className;
    }

    /**
     * For loader name "app" and class "a.B" this returns "app [a.B]" and caches it; without a
     * loader name the bare class name is returned and nothing is cached.
     */
    public String getDisplayName()
    {
        if (displayName != null)
            return displayName;

        if (loaderName == null)
            return className;
        StringBuilder buf = new StringBuilder();
        buf.append(loaderName);
        buf.append(" [");
        buf.append(className);
        buf.append("]");
        displayName = buf.toString();

        return displayName;
    }

    public String getLoaderName()
    {
        return loaderName;
    }

    /**
     * Resolved on first call from superclassId through the heap index and then cached; a null or
     * zero id means no superclass, and a null result is looked up again on later calls.
     */
    public ClassData getSuperclass()
    {
        if (superclass == null && superclassId != null && superclassId != 0)
            superclass = (ClassData)heap.get(superclassId);

        return superclass;
    }

    /**
     * Own fields come first, then the superclass's full list, so for C extends B extends A the
     * order is C's, B's, A's; findFieldNamed relies on this order to let a subclass field hide a
     * same-named inherited one.
     */
    public ArrayList getAllInstanceFields()
    {
        if (allInstanceFields == null)
        {
            allInstanceFields = new ArrayList(getInstanceFields());
            ClassData superData = getSuperclass();
            if (superData != null)
                allInstanceFields.addAll(superData.getAllInstanceFields());
        }

        return allInstanceFields;
    }

    public boolean isFlagged()
    {
        return flagged;
    }

    /**
     * A class read without field data has a null list; the first access replaces it with an empty
     * list, so callers never see null and may add to the result.
     */
    public ArrayList getStaticFields()
    {
        if (staticFields == null)
        {
            if (HeapReader.debug)
                System.err.println("class data " + className + " has no static fields");
            staticFields = new ArrayList();
        }

        return staticFields;
    }

    public ArrayList getInstanceFields()
    {
        if (instanceFields == null)
        {
            if (HeapReader.debug)
                System.err.println("class data " + className + " has no instance fields");
            instanceFields = new ArrayList();
        }

        return instanceFields;
    }

    public Long getSuperclassId()
    {
        return superclassId;
    }

    public ComponentType getKind()
    {
        return kind;
    }

    public Long getClassLoaderId()
    {
        return classLoaderId;
    }

    public Long getModuleId()
    {
        return moduleId;
    }

    public Long getProtectionDomainId()
    {
        return protectionDomainId;
    }

    /**
     * Identity is the object id alone, matching hashCode, which folds the high and low 32 bits of
     * the id together.
     */
    @Override
    public boolean equals(Object o)
    {
        if (o == null || !(o instanceof ClassData))
            return false;
        return ((ClassData)o).getObjectId() == objectId;
    }

    @Override
    public int hashCode()
    {
        return (int)(objectId ^ (objectId >>> 32));
    }

    public String getDescription()
    {
        return getName();
    }

    @Override
    public String toString()
    {
        return className;
    }

    public boolean hasFieldDataFlag()
    {
        return hasFieldData;
    }

    public void writeCustom(CustomDataOutput out, int version) throws IOException
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Stream order is id, name, an optional loader name behind a flag, kind, then the loader,
     * module and protection domain ids. Only when the field-data flag is set do the static fields,
     * instance fields, superclass id and flagged follow. Slashes become dots, so "java/lang/Class"
     * is matched as "java.lang.Class". fieldValues is created last because getTypeKind needs
     * className.
     */
    public void readCustom(CustomDataInput in, int version) throws IOException
    {
        objectId = in.readId();
        className = in.readUTF().replace('/', '.').intern();
        isClassClass = className.equals("java.lang.Class");
        if (in.readBoolean())
            loaderName = in.readUTF().intern();
        kind                = ComponentType.fromId(in.readInt());
        classLoaderId       = in.readId();
        moduleId            = in.readId();
        protectionDomainId  = in.readId();

        hasFieldData = in.readBoolean();
        if (hasFieldData) {
            int fieldCount = in.readInt();
            staticFields = new ArrayList();
            for (int index = 0; index < fieldCount; index++)
            {
                FieldInfo item = new FieldInfo(this);
                item.readCustom(in, version);
                staticFields.add(item);
            }
            fieldCount = in.readInt();
            instanceFields = new ArrayList();
            for (int index = 0; index < fieldCount; index++)
            {
                FieldInfo item = new FieldInfo(this);
                item.readCustom(in, version);
                instanceFields.add(item);
            }
            superclassId        = in.readId();
            flagged             = in.readBoolean();
        }
        fieldValues = new HeapStats(getTypeKind(), objectId);
    }

    /**
     * Matches exact names only, so subclasses of these collections are not recognised.
     */
    public boolean isCollectionClass()
    {
        return className.equals("java.util.ArrayList")     ||
               className.equals("java.util.LinkedList")    ||
               className.equals("java.util.HashSet")       ||
               className.equals("java.util.LinkedHashSet") ||
               className.equals("java.util.TreeSet") ||
               className.equals("java.util.Vector") ||
               isMapClass();
    }

    public boolean isMapClass()
    {
        return className.equals("java.util.HashMap") ||
               className.equals("java.util.TreeMap") ||
               className.equals("java.util.Hashtable") ||
               className.equals("java.util.LinkedHashMap") ||
               className.equals("java.util.Properties") ||
               className.equals("java.util.WeakHashMap");
    }

    /**
     * Two or more leading brackets mean an array of arrays, so "[[I" gives OBJECT_ARRAY. With one
     * bracket the next letter decides, e.g. "[J" gives LONG_ARRAY and "[Lx;" gives OBJECT_ARRAY.
     * An unknown letter throws.
     */
    public HeapValueType getArrayType()
    {
        if (className == null || className.length() == 0)
            return null;
        if (className.charAt(0) != '[')
            return null;


        int index = 0;
        while (true)
        {
            char c = className.charAt(index);
            if (c != '[')
                break;
            index++;
        }

        if (index > 1)
            return HeapValueType.OBJECT_ARRAY;
        else
            return arrayTypeFor(className.charAt(index));
    }

    /**
     * The value type of the items of a synthetic array class (named like "[I"), else null.
     */
    public HeapValueType getSpecialType()
    {
        HeapValueType arrayType = getArrayType();
        return arrayType != null && isInstanceType() ? arrayType : null;
    }

    public boolean isMultiDimensionalObjectArray()
    {
        if (!className.startsWith("[["))
            return false;

        int index = 0;
        while (true)
        {
            char c = className.charAt(index);
            if (c != '[')
                break;
            index++;
        }

        return arrayTypeFor(className.charAt(index)) != HeapValueType.OBJECT_ARRAY;
    }

    private HeapValueType arrayTypeFor(char typeLetter)
    {
        switch (typeLetter)
        {
            case 'L':
                return HeapValueType.OBJECT_ARRAY;
            case 'Z':
                return HeapValueType.BOOLEAN_ARRAY;
            case 'B':
                return HeapValueType.BYTE_ARRAY;
            case 'C':
                return HeapValueType.CHAR_ARRAY;
            case 'D':
                return HeapValueType.DOUBLE_ARRAY;
            case 'F':
                return HeapValueType.FLOAT_ARRAY;
            case 'I':
                return HeapValueType.INT_ARRAY;
            case 'J':
                return HeapValueType.LONG_ARRAY;
            case 'S':
                return HeapValueType.SHORT_ARRAY;
            default:
                throw new RuntimeException("unknown type " + typeLetter);
        }
    }

    public String getTypeName()
    {
        if (className.charAt(0) != '[')
            return className;

        return getArrayTypeName();
    }

    /**
     * Each leading bracket appends "[ ]" after the element name, e.g. "[[I" becomes "int[ ][ ]";
     * for an 'L' element everything after the letter is taken as the name.
     */
    public String getArrayTypeName()
    {
        if (className.charAt(0) != '[')
            return "<unknown class>[ ]";

        StringBuilder brackets = new StringBuilder();

        int index = 0;
        while (true)
        {
            char c = className.charAt(index);
            if (c != '[')
                break;

            brackets.append("[ ]");
            index++;
        }

        return typeNameAt(index) + brackets;
    }

    /**
     * Non-array names map to CONCRETE_CLASS for java.lang.Class and to INSTANCE_OF_CLASS
     * otherwise; array names take their kind from getArrayType.
     */
    public HeapValueType getTypeKind()
    {
        HeapValueType arrayType = getArrayType();
        if (arrayType == null)
            if (className.equals("java.lang.Class"))
                return HeapValueType.CONCRETE_CLASS;
            else
                return HeapValueType.INSTANCE_OF_CLASS;
        else
            return arrayType;
    }

    public HeapStats getFieldValues()
    {
        return fieldValues;
    }

    private String typeNameAt(int index)
    {
        switch (className.charAt(index))
        {
            case 'L':
                return className.substring(index + 1);
            case 'Z':
                return "boolean";
            case 'B':
                return "byte";
            case 'C':
                return "char";
            case 'D':
                return "double";
            case 'F':
                return "float";
            case 'I':
                return "int";
            case 'J':
                return "long";
            case 'S':
                return "short";
            default:
                throw new RuntimeException("unknown type " + className.charAt(index));
        }
    }

    public void setSuperclassId(Long superclassId)
    {
        this.superclassId = superclassId;
    }

    public int getInstanceSize()
    {
        return instanceSize;
    }

    public void setInstanceSize(int instanceSize)
    {
        this.instanceSize = instanceSize;
    }

    public int getStaticSize()
    {
        return staticSize;
    }

    public boolean isClassObject()
    {
        return isClassClass;
    }

    /**
     * After release, the next cacheValue call starts a fresh set.
     */
    public void releaseValues()
    {
        if (referenceStore != null)
        {
            referenceStore.release();
            referenceStore = null;
        }
    }

    /**
     * A size of zero means not yet computed, so nonzero values set earlier are kept; the field
     * value statistics are sized only for plain instance classes, using the aligned instance size.
     */
    public void computeSizes(int idSize)
    {
        if (instanceSize == 0)
        {
            instanceSize = alignToWord(computeInstanceSize(idSize));
            if (fieldValues != null && getTypeKind() == HeapValueType.INSTANCE_OF_CLASS)
                fieldValues.computeSize(instanceSize);
        }
        if (staticSize == 0)
            staticSize = computeStaticSize(idSize);
    }

    /**
     * Arrays and classes without field data count as a single id. Otherwise each own field adds
     * its size and the superclass's result is added recursively, which ends at the root class.
     */
    private int computeInstanceSize(int idSize)
    {
        int size = 0;
        if (!hasFieldData || getArrayType() != null)
            return idSize;
        if (getSuperclass() == null)
            // a root class adds 4 bytes to the id size
            return idSize + 4;

        for (FieldInfo field : (ArrayList<FieldInfo>)getInstanceFields())
            size += field.sizeOf(4);

        size += getSuperclass().computeInstanceSize(idSize);
        return size;
    }

    /**
     * Sums the static field sizes plus six ids and rounds up: with idSize 4, no field data gives
     * 24, which stays 24, while one field whose sizeOf returns 4 gives 28, which rounds to 32.
     */
    private int computeStaticSize(int idSize)
    {
        int size = 0;
        if (hasFieldData)
        {
            for (FieldInfo field : (ArrayList<FieldInfo>)getStaticFields())
                size += field.sizeOf(idSize);
        }

        size += idSize * 6;
        size = alignToWord(size);

        return size;
    }

    /**
     * Rounds up to a multiple of 8, e.g. 13 has remainder 5 and becomes 16, while 16 stays 16.
     */
    private int alignToWord(int imprecise)
    {
        int modRemain = imprecise % 8;
        if (modRemain != 0)
            imprecise += 8 - modRemain;
        return imprecise;
    }

    /**
     * Counts object-typed fields over getAllInstanceFields, so inherited references are included;
     * the count is cached after the first call.
     */
    public int getReferenceFieldCount()
    {
        if (referenceFieldCount == -1)
        {
            referenceFieldCount = 0;
            ArrayList fields = getAllInstanceFields();
            for (FieldInfo field : (ArrayList<FieldInfo>)fields)
                if (field.isObjectType())
                    referenceFieldCount++;
        }
        return referenceFieldCount;
    }

    /**
     * True for kind NONE or CUMULATION_CLASS outside the "java." and "sun." prefixes; a javax.
     * class still counts because "javax." does not start with "java.".
     */
    public boolean isApplicationClass()
    {
        return (kind == ComponentType.NONE || kind == ComponentType.CUMULATION_CLASS) &&
               !className.startsWith("java.") && !className.startsWith("sun.");
    }

    /**
     * Searches inherited fields too and returns the first match in getAllInstanceFields order, or
     * null.
     */
    public FieldInfo findFieldNamed(String fieldName)
    {
        for (FieldInfo field : (ArrayList<FieldInfo>)getAllInstanceFields())
            if (field.getName().equals(fieldName))
                return field;
        return null;
    }

    /**
     * Looks only at this class's own instance fields, not at inherited ones.
     */
    public FieldInfo findInstanceFieldNamed(String fieldName)
    {
        for (FieldInfo field : (ArrayList<FieldInfo>)instanceFields)
            if (field.getName().equals(fieldName))
                return field;
        return null;
    }

    /**
     * Walks the superclass chain comparing exact names, so a class counts as a subclass of itself;
     * interfaces are not checked.
     */
    public boolean isSubclassOf(String someClassName)
    {
        if (className.equals(someClassName))
            return true;

        return getSuperclass() == null ? false : getSuperclass().isSubclassOf(someClassName);
    }
}
