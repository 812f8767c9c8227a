/*
 * A method record: id, name, signature and declaring class. It can be filled three ways.
 * readCustom stores only the owner's id and leaves owner null until resolveOwner looks it up in a
 * class index; readFrom does the lookup at once; and the constructors take the owner directly.
 * writeTo and readFrom share one DataOutput layout, and equality and hashing depend on the id
 * alone.
 */
package com.zendeno.core.classdump;

import com.zendeno.agent.util.CustomDataInput;
import com.zendeno.agent.util.CustomDataOutput;
import com.zendeno.agent.util.CustomSerializable;
import com.zendeno.api.platform.descriptors.ClassDescriptor;
import com.zendeno.api.platform.descriptors.MethodDescriptor;
import com.zendeno.api.platform.util.SignatureParser;
import com.zendeno.core.util.collections.map.ObjectIndex;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class MethodInfo implements CustomSerializable, MethodDescriptor {
    /**
     * A single shared instance with every field null.
     */
    public static final MethodInfo EMPTY = new MethodInfo();
    private Long id;
    private ClassData owner;
    private String name;
    private String signature;
    /**
     * Holds the owner id between readCustom and resolveOwner; it is transient and is not written
     * by writeTo.
     */
    private transient long ownerId;

    public MethodInfo() {
    }

    public MethodInfo(String name) {
        this.name = name;
    }

    public MethodInfo(Long id, String name, String signature, ClassData owner) {
        this.id = id;
        this.name = name;
        this.signature = signature;
        this.owner = owner;
    }

    public Long getId() {
        return id;
    }

    public String getMethodName() {
        return name;
    }

    public String getMethodSignature() {
        return signature;
    }

    @Override
    public boolean equals(Object o) {
        // Two records are equal when their ids are equal, whatever their names or owners; the
        // other record must have a non-null id.
        return (o != null && o instanceof MethodInfo)
                ? ((MethodInfo) o).getId().equals(id)
                : false;
    }

    @Override
    public int hashCode() {
        // Needs a non-null id.
        return id.hashCode();
    }

    public ClassDescriptor getDeclaringClass() {
        return getOwner();
    }

    public String getDescription() {
        String ownerPrefix = "";

        if(owner != null) {
            ownerPrefix = owner.getDescription() + ".";
        }

        // With an owner described as "a.Foo", name "bar" and a signature, the result is
        // "a.Foo.bar(" then the verbose signature then ")"; without an owner the prefix is left
        // out.
        return ownerPrefix + name + "(" + SignatureParser.getVerbose(signature) + ")";
    }

    public String toString() {
        return name;
    }

    public void writeCustom(CustomDataOutput custom, int majorVersion) throws IOException {
        throw new UnsupportedOperationException();
    }

    public void readCustom(CustomDataInput custom, int majorVersion) throws IOException {
        id = custom.readId();
        ownerId = custom.readId();
        // Names and signatures are interned, so repeated values across many methods share one
        // string.
        name = custom.readUTF().intern();
        signature = custom.readUTF().intern();
    }

    public ClassData getOwner() {
        return owner;
    }

    public void setOwner(ClassData owner) {
        this.owner = owner;
    }

    public void resolveOwner(ObjectIndex heapClasses) {
        // Must follow readCustom, as owner stays null until then.
        owner = (ClassData) heapClasses.get(ownerId);
    }

    public void writeTo(DataOutput out) throws IOException {
        // Layout: long id, long owner object id, UTF name, UTF signature; owner must be set, and
        // readFrom reads the same order.
        out.writeLong(id.longValue());
        out.writeLong(owner.getObjectId());
        out.writeUTF(name);
        out.writeUTF(signature);
    }

    public MethodInfo readFrom(DataInput in, ObjectIndex heapClasses) throws IOException {
        id = in.readLong();
        owner = (ClassData) heapClasses.get(in.readLong());
        name = in.readUTF().intern();
        signature = in.readUTF().intern();
        // Returns this so reading and use can be chained.
        return this;
    }
}
