package com.zendeno.core.heapdump.roots;

import com.zendeno.core.classdump.ReferenceKind;
import com.zendeno.core.heapdump.HeapReader;
import com.zendeno.core.heapdump.HeapReference;
import com.zendeno.core.objectset.buffer.RandomAccessBuffer;

import java.io.IOException;

/**
 * A format-1 GC root: u1 kind, id object, and one more id that is not used.
 */
public class GcRootReference extends HeapReference {
    @Override
    public void read(HeapReader reader) throws IOException {
        RandomAccessBuffer stream = reader.getStream();
        kind = ReferenceKind.fromCode(stream.readUnsignedByte());
        objectId = stream.readId();
        // The second id is read only to move past it, so the next record starts at its own kind
        // byte.
        stream.readId();
    }
}
