/*
 * Bundles object id flags with the raw bytes of a class file and its nested class files. The
 * directory constructor reads the top-level class file and each matching nested one into
 * ClassFileEntry items, and addObjectId appends flags. writeCustom emits the ids and then a
 * boolean-tagged sequence of class files.
 */
package com.zendeno.core.comm.message;

import com.zendeno.agent.util.CustomDataInput;
import com.zendeno.agent.util.CustomDataOutput;
import com.zendeno.agent.util.CustomSerializable;
import com.zendeno.core.comm.request.ObjectIdFlag;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ClassBundleRequest implements CustomSerializable
{
    private List objectIds;
    private List classFiles;

    private static final String CLASS_SUFFIX = ".class";

    /**
     * Nested files are found by name only: for topLevelName Foo, the files Foo$1.class and
     * Foo$Inner.class match but FooBar.class does not. If listFiles returns null because dir is
     * not a readable directory, the loop throws NullPointerException.
     */
    public ClassBundleRequest(File dir, String simpleClassname, String topLevelName) throws IOException
    {
        this();
        classFiles = new ArrayList();
        loadClassFile(classFiles, simpleClassname, topLevelName, dir);

        File[] innerClassFiles = dir.listFiles();
        for (int i = 0; i < innerClassFiles.length; i++)
        {
            File f = innerClassFiles[i];
            String filename = f.getName();
            if (!filename.startsWith(topLevelName + "$") || !filename.endsWith(CLASS_SUFFIX)) continue;
            // Stripping the suffix turns Foo$Inner.class into Foo$Inner, which loadClassFile turns
            // back into a file name and prefixes with simpleClassname and a dot for the entry
            // name.
            loadClassFile(classFiles, simpleClassname, filename.substring(0, filename.length() - CLASS_SUFFIX.length()),
                    dir);
        }
    }

    /**
     * This constructor leaves classFiles null, so writeCustom then emits only the ids and the
     * closing false.
     */
    public ClassBundleRequest()
    {
        objectIds = new ArrayList();
    }

    public void addObjectId(long classId, boolean exclude)
    {
        objectIds.add(new ObjectIdFlag(classId, exclude));
    }

    public List getObjectIds()
    {
        return objectIds;
    }

    public void readCustom(CustomDataInput in, int protocolVersion) throws IOException
    {
        throw new UnsupportedOperationException();
    }

    public void writeCustom(CustomDataOutput out, int protocolVersion) throws IOException
    {
        out.writeInt(objectIds.size());
        for (Iterator iterator = objectIds.iterator(); iterator.hasNext();)
        {
            ObjectIdFlag id = (ObjectIdFlag) iterator.next();
            id.writeCustom(out, protocolVersion);
        }

        // Each entry is preceded by true and the sequence ends with one false, so a reader loops
        // until it reads false.
        if (classFiles != null)
        {
            for (Iterator iterator = classFiles.iterator(); iterator.hasNext();)
            {
                ClassFileEntry entry = (ClassFileEntry) iterator.next();
                out.writeBoolean(true);
                out.writeUTF(entry.getName());
                out.writeInt(entry.getBytes().length);
                out.write(entry.getBytes());
            }
        }

        out.writeBoolean(false);
    }

    /**
     * The buffer is sized from file.length(), and readFully either fills it or throws
     * EOFException; the stream is closed in both cases.
     */
    private static void loadClassFile(List classFiles, String simpleClassname, String topLevelName, File dir) throws IOException
    {
        File file = new File(dir, topLevelName + ".class");
        DataInputStream in = new DataInputStream(new FileInputStream(file));

        byte[] classfileBytes = new byte[(int) file.length()];
        try
        {
            in.readFully(classfileBytes);
        }
        finally
        {
            in.close();
        }

        classFiles.add(new ClassFileEntry(simpleClassname + "." + topLevelName, classfileBytes));
    }
}
