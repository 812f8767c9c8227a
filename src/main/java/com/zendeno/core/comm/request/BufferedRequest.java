/*
 * Length-prefixes a subclass payload: writePayload writes into an in-memory stream, and
 * writeCustom then emits the byte count as an int followed by the bytes. Reading is unsupported.
 */
package com.zendeno.core.comm.request;

import com.zendeno.agent.util.CustomDataInput;
import com.zendeno.agent.util.CustomDataOutput;
import com.zendeno.agent.util.CommOutputStream;
import com.zendeno.agent.util.CustomSerializable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public abstract class BufferedRequest implements CustomSerializable
{
    protected abstract void writePayload(CustomDataOutput out) throws IOException;

    public void readCustom(CustomDataInput in, int protocolVersion) throws IOException
    {
        throw new UnsupportedOperationException();
    }

    public void writeCustom(CustomDataOutput out, int protocolVersion) throws IOException
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        CommOutputStream buffer = new CommOutputStream(baos);
        // The buffer shares the outer stream's context, so payload writes use the same context as
        // direct writes.
        buffer.setContext(out.getContext());

        writePayload(buffer);

        // A 10-byte payload goes out as the int 10 followed by those 10 bytes.
        byte[] buf = baos.toByteArray();
        out.writeInt(buf.length);
        out.write(buf);
    }

}
