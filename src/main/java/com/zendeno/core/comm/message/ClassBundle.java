package com.zendeno.core.comm.message;

import com.zendeno.agent.util.CustomDataOutput;

import java.io.File;
import java.io.IOException;

/**
 * Evaluates a compiled script expression in the live VM: the entries, then
 * {@code UTF functionName, UTF typeName}, then the class files as {@link ClassBundleRequest} writes them
 * ({@code int 0} and a flag-terminated list of {@code UTF name, int length, bytes}); the list is empty when
 * the classes were sent before.
 */
public class ClassBundle extends EntryListMessage
{
    private final String functionName;
    private final String typeName;
    private final ClassBundleRequest classes;

    private ClassBundle(String functionName, String typeName, ClassBundleRequest classes)
    {
        this.functionName = functionName;
        this.typeName = typeName;
        this.classes = classes;
    }

    /**
     * The class file is the compiled expression; its inner classes in the same directory go along.
     */
    public static ClassBundle load(File file, String functionName, String typeName, boolean classesAlreadySent) throws IOException
    {
        ClassBundleRequest classes;
        if (classesAlreadySent)
        {
            // An empty request keeps the layout but sends no class files.
            classes = new ClassBundleRequest();
        }
        else
        {
            String name = file.getName();
            // The absolute path gives a bare file name a parent directory.
            classes = new ClassBundleRequest(file.getAbsoluteFile().getParentFile(), typeName,
                    name.endsWith(".class") ? name.substring(0, name.length() - ".class".length()) : name);
        }
        return new ClassBundle(functionName, typeName, classes);
    }

    public void writeCustom(CustomDataOutput out, int protocolVersion) throws IOException
    {
        super.writeCustom(out, protocolVersion);
        out.writeUTF(functionName);
        out.writeUTF(typeName);
        // The class files go last, after the two names.
        classes.writeCustom(out, protocolVersion);
    }
}
