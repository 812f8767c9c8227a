package com.zendeno.core.comm.data;

import com.zendeno.agent.util.CustomDataInput;

import java.io.IOException;

/**
 * Class name, method name and signature of one method-level filter rule; "*" as name and signature
 * stands for every method of the class.
 */
class MethodKey
{
    /**
     * The stored names are used as given; only the stream constructor converts slashes to dots, so
     * keys from both sources must agree on that form.
     */
    private final String className;
    private final String methodName;
    private final String signature;

    MethodKey(CustomDataInput in) throws IOException
    {
        // Read order is class name, method name, signature, e.g. "java/lang/String" becomes
        // "java.lang.String".
        this(in.readUTF().replace('/', '.'), in.readUTF(), in.readUTF());
    }

    MethodKey(String className, String methodName, String signature)
    {
        this.className = className;
        this.methodName = methodName;
        this.signature = signature;
    }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof MethodKey)) {
            return false;
        }
        MethodKey other = (MethodKey)o;
        return className.equals(other.className) && methodName.equals(other.methodName) && signature.equals(other.signature);
    }

    @Override
    public int hashCode()
    {
        // Hashes all three fields that equals compares, so equal keys hash alike.
        return (className.hashCode() * 31 + methodName.hashCode()) * 31 + signature.hashCode();
    }
}
