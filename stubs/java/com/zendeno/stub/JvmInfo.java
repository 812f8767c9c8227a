/*
 * Stand-in for the profiling agent (which runs inside the profiled JVM and is not available here).
 * Part of the loopback test agent under stubs/; never shipped.
 */
package com.zendeno.stub;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;

/**
 * What the stand-in's own JVM reports through its diagnostic commands: the names of its loaded
 * classes and its class histogram.
 */
public final class JvmInfo
{
    /** One histogram line: class name (as Class.getName), instance count and bytes. */
    public static final class HistoLine
    {
        public final String className;
        public final long count;
        public final long bytes;

        HistoLine(String className, long count, long bytes)
        {
            this.className = className;
            this.count = count;
            this.bytes = bytes;
        }
    }

    private JvmInfo()
    {
    }

    private static String diagnosticCommand(String operation, String... args)
    {
        try {
            MBeanServer server = ManagementFactory.getPlatformMBeanServer();
            ObjectName name = new ObjectName("com.sun.management:type=DiagnosticCommand");
            return (String)server.invoke(name, operation, new Object[] {args}, new String[] {String[].class.getName()});
        } catch (Exception e) {
            return "";
        }
    }

    /** The names of all classes this JVM has loaded (not interfaces' order), from VM.class_hierarchy. */
    public static List<String> loadedClassNames()
    {
        List<String> names = new ArrayList<>();
        for (String line : diagnosticCommand("vmClassHierarchy").split("\n")) {
            String s = line.replaceFirst("^[|\\- ]*", "");
            int slash = s.indexOf('/');
            if (slash > 0) {
                names.add(s.substring(0, slash));
            }
        }
        return names;
    }

    /** The class histogram of live objects (forces a GC, as the agent's histogram does). */
    public static List<HistoLine> classHistogram()
    {
        List<HistoLine> lines = new ArrayList<>();
        for (String line : diagnosticCommand("gcClassHistogram").split("\n")) {
            String[] f = line.trim().split("\\s+");
            if (f.length >= 4 && f[0].endsWith(":")) {
                try {
                    lines.add(new HistoLine(f[3], Long.parseLong(f[1]), Long.parseLong(f[2])));
                } catch (NumberFormatException ignored) {
                    // not a data line
                }
            }
        }
        return lines;
    }
}
