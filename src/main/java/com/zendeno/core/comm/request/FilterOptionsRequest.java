/*
 * Extends the parent's file-name parameters with three flags and a list of names. writeCustom
 * writes the parent's fields first, then the booleans in declaration order, then the names;
 * reading is unsupported.
 */
package com.zendeno.core.comm.request;

import com.zendeno.agent.java.FileNameOnlyParameters;
import com.zendeno.agent.util.CustomDataInput;
import com.zendeno.agent.util.CustomDataOutput;

import java.io.IOException;

public class FilterOptionsRequest extends FileNameOnlyParameters
{
    private boolean firstFlag;
    private boolean secondFlag;
    private boolean thirdFlag;
    private String[] names;

    public FilterOptionsRequest(boolean firstFlag, boolean secondFlag, boolean thirdFlag, String[] names)
    {
        this.firstFlag = firstFlag;
        this.secondFlag = secondFlag;
        this.thirdFlag = thirdFlag;
        this.names = names;
    }
    
    public void readCustom(CustomDataInput in, int protocolVersion) throws IOException 
    {
        throw new UnsupportedOperationException();
    }

    public void writeCustom(CustomDataOutput out, int protocolVersion) throws IOException
    {
        super.writeCustom(out, protocolVersion);
        
        out.writeBoolean(firstFlag);
        out.writeBoolean(secondFlag);
        out.writeBoolean(thirdFlag);

        // A null array is written as count 0, exactly like an empty array, so a reader cannot tell
        // the two apart.
        if (names == null)
        {
            out.writeInt(0);
        }
        else
        {
            out.writeInt(names.length);
            for (String name : names)
            {
                out.writeUTF(name);
            }
        }
    }
}
