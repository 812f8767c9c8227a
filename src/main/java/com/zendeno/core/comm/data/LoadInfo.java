/*
 * Reads one agent's class-loading state: a name and an availability flag. Only when the agent is
 * available does it also read capability flags, free perm-gen size, the loaded class names
 * (slashes turned to dots) and an optional detail block of filter settings. countMatches compares
 * a caller-supplied filter list and set of changed method keys with the settings read from the
 * stream. It counts how many loaded classes would be treated differently, using collectChanges,
 * addWithDependents and matchesFilter. Writing is not supported.
 */
package com.zendeno.core.comm.data;

import com.zendeno.agent.util.CustomDataInput;
import com.zendeno.agent.util.CustomDataOutput;
import com.zendeno.core.util.factory.IdSetFactory;
import com.zendeno.core.util.collections.LongIterator;
import com.zendeno.core.util.collections.map.ObjectIndex;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class LoadInfo extends ProfilingData {

    private String name;
    private boolean available;
    private boolean attach;
    private boolean nowait;
    private boolean arrayAllocation;
    private boolean lazyLoad;
    private boolean bytecodeRewrite;
    private long availablePermGen;
    private List loadedClasses = new ArrayList();
   /**
    * Set only when the stream says a detail block follows. Until then the detail fields below stay
    * null, and countMatches checks this flag before using them.
    */
   boolean hasDetails = false;
   boolean exactMatch;
   boolean inverted;
   boolean strict;

   private List includePatterns;
   private List methodInfos;
   private ObjectIndex classNames;
   private Set filterRules;

    @Override
    public void readCustom(CustomDataInput instream, int protocolVersion) throws IOException {
        super.readCustom(instream, protocolVersion);
        name = instream.readUTF();
        available = instream.readBoolean();
        // When the agent is unavailable, reading stops after the flag and every other field keeps
        // its default.
        if (available) {
            attach = instream.readBoolean();
            nowait = instream.readBoolean();
            arrayAllocation = instream.readBoolean();
            lazyLoad = instream.readBoolean();
            bytecodeRewrite = instream.readBoolean();
            availablePermGen = instream.readLong();
            while (instream.readBoolean()) {
                String loadedClass = instream.readUTF();
                loadedClasses.add(loadedClass.replace('/', '.'));
            }
            if (instream.readBoolean()) {
                hasDetails = true;
                readDetails(instream);
            }
        }
    }

   private void readDetails(CustomDataInput instream) throws IOException
   {
      exactMatch = instream.readBoolean();
      inverted = instream.readBoolean();
      strict = instream.readBoolean();
      // The patterns are count-prefixed. The method keys and method records after them are each
      // boolean-terminated lists.
      int size = instream.readInt();
      includePatterns = new ArrayList(size);
      for (int i = 0; i < size; i++) {
         includePatterns.add(instream.readUTF());
      }
      filterRules = new HashSet();
      while (instream.readBoolean()) {
         MethodKey methodKey = new MethodKey(instream);
         filterRules.add(methodKey);
      }
      methodInfos = new ArrayList();
      while (instream.readBoolean())
      {
         MethodInfo methodInfo = new MethodInfo(instream);
         methodInfos.add(methodInfo);
      }
      // readCount only sizes the index. A separate int gives the number of id and name pairs that
      // are actually read.
      classNames = IdSetFactory.createObjectIndex(instream.readCount());
      int count = instream.readInt();
      for (int j = 0; j < count; j++)
      {
         long id = instream.readId();
         String className = instream.readUTF();
         classNames.put(id, className.replace('/', '.'));
      }
   }

    @Override
    public void writeCustom(CustomDataOutput outstream, int protocolVersion) throws IOException {
        throw new UnsupportedOperationException();
    }

    public boolean isAvailable() {
        return available;
    }

    public boolean isAttach() {
        return attach;
    }

    public boolean isNowait() {
        return nowait;
    }

    public boolean isArrayAllocation() {
        return arrayAllocation;
    }

    public boolean isLazyLoad() {
        return lazyLoad;
    }

    public boolean isBytecodeRewrite() {
        return bytecodeRewrite;
    }

    public List getLoadedClasses() {
        return loadedClasses;
    }

    public long getAvailablePermGen() {
        return availablePermGen;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "LoadInfo{" +
                "available=" + available +
                ", attach=" + attach +
                ", nowait=" + nowait +
                ", arrayAllocation=" + arrayAllocation +
                ", availablePermGen=" + availablePermGen +
                ", loadedClasses=" + loadedClasses.size() +
                '}';
    }

    /**
     * Counts loaded classes that are in the change set built by collectChanges, or that the old
     * filters do not match when matchAllOthers holds. Example: a true VM flag with exactMatch
     * false gives matchAllOthers true. A class outside the set that the old filters do not match
     * is then counted, and a class meeting both tests is counted once.
     */
    public long countMatches(List filters, Set changedMethodKeys, boolean vmHasNoTruncationOnParamReferences, boolean vmClassLoadingNeedsFix)
    {
        Set set = new HashSet();
        boolean matchAllOthers = (vmHasNoTruncationOnParamReferences != exactMatch);
      if (hasDetails) {
          collectChanges(set, filters, changedMethodKeys, vmClassLoadingNeedsFix);
      } else {
          // Without details there are no new settings to compare, so only the old filters decide.
          matchAllOthers = true;
      }
      long count = 0;
       for (Iterator iterator = loadedClasses.iterator(); iterator.hasNext();) {
         String className = (String) iterator.next();
         boolean eligible;
         if (matchAllOthers)
         {
             eligible = !matchesFilter(className, filters, vmClassLoadingNeedsFix, true);
         } else eligible = false;
         if (set.contains(className) || eligible) count++;
      }
      return count;
   }

   /**
    * Builds the names of classes whose treatment differs between the old and new settings. A
    * method record with a known class adds that class and its dependents when the old filters and
    * the include patterns disagree. It does the same when the class wildcard key or the exact
    * method key is in only one of changedMethodKeys and filterRules. A second pass adds any loaded
    * class whose old and new filter results differ, without dependents.
    */
   private void collectChanges(Set set, List filters, Set changedMethodKeys, boolean vmClassLoadingNeedsFix)
   {
      for (Iterator iterator = methodInfos.iterator(); iterator.hasNext();)
      {
          MethodInfo methodInfo = (MethodInfo) iterator.next();
          String className = (String) classNames.get(methodInfo.definingClassId);
          // Method records whose defining class id has no name in classNames are skipped entirely.
          if (className == null) continue;
          boolean oldAdd = matchesFilter(className, filters, vmClassLoadingNeedsFix, true);
          // For the new settings, the inverted field fills the class-loading parameter and the
          // strict field decides whether the pattern result is negated.
          boolean newAdd = matchesFilter(className, includePatterns, inverted, strict);
          if (oldAdd != newAdd) {
               addWithDependents(set, methodInfo, className);
          }
          MethodKey methodKey = new MethodKey(className, methodInfo.methodName, methodInfo.methodSignature);
          // A key with '*' as both name and signature is checked as well as the exact key, so a
          // rule covering a whole class also applies here.
          MethodKey wcKey = new MethodKey(className, "*", "*");
          boolean oldAuto =  (changedMethodKeys.contains(wcKey) || changedMethodKeys.contains(methodKey));
          boolean newAuto = (filterRules.contains(wcKey) || filterRules.contains(methodKey));
          if (oldAuto != newAuto) {
              addWithDependents(set, methodInfo, className);
          }
      }
      for (Iterator iterator = loadedClasses.iterator(); iterator.hasNext();) {
         String className = (String) iterator.next();
         boolean oldAdd = matchesFilter(className, filters, vmClassLoadingNeedsFix, true);
         boolean newAdd = matchesFilter(className, includePatterns, inverted, strict);
         if (oldAdd != newAdd) {
            set.add(className);
         }
      }
   }

   /**
    * Adds the class, then each dependent class id that resolves to a name. Ids with no name are
    * skipped.
    */
   private void addWithDependents(Set set, MethodInfo methodInfo, String className)
   {
      set.add(className);
      for (LongIterator iterator = methodInfo.dependentClasses.iterator(); iterator.hasNext();) {
         long dependentClassId = iterator.next();
         String dependentClass = (String) classNames.get(dependentClassId);
         if (dependentClass == null) continue;
         set.add(dependentClass);
      }
   }

    /**
     * Returns true for names under a fixed set of prefixes. When the flag is set, further platform
     * and XML prefixes also count, except generated com.sun.proxy.$Proxy classes.
     */
    public static boolean isExcludedClass(String className, boolean isVMWithClassLoadingFix) {
        boolean excluded = className.startsWith("java.")
                || className.startsWith("apple.")
                || className.startsWith("com.zendeno.agent.")
                || className.startsWith("com.zendeno.api.")
                || className.startsWith("com.zendeno.core.")
                || className.startsWith("sun.reflect.");
        if (excluded) return true;
        if (isVMWithClassLoadingFix) {
            return className.startsWith("javax.") || className.startsWith("sun.") || (className.startsWith("com.sun.") && !className.startsWith("com.sun.proxy.$Proxy")) || className.startsWith("org.w3c.dom.") || className.startsWith("org.xml.sax.");
        }
        return false;
    }

    /**
     * Built-in exclusions return true. Otherwise the patterns are applied in order and the last
     * matching one wins, and strict negates the outcome. Example with filters [-com.a, com.a.b],
     * className com.a.b.C and strict false: the first entry sets matches true, then false by its
     * prefix. The second entry sets it true, so the result is true.
     */
    private boolean matchesFilter(String className, List filters, boolean isVMWithClassLoadingFix, boolean strict)
   {
      boolean matches;
      // With the flag set, names without a dot and proxy classes return false before exclusions or
      // patterns are checked.
      if (isVMWithClassLoadingFix && !className.contains(".")) return false;
      if (isVMWithClassLoadingFix && className.startsWith("com.sun.proxy.$Proxy")) return false;
      // Exclusion uses the bytecodeRewrite field rather than the flag parameter. It returns true
      // whatever strict is.
      if (isExcludedClass(className, bytecodeRewrite)) return true;
      // An empty pattern list returns false, and strict is not applied to it.
      if (filters.size() == 0) return false;
      matches = false;
      for (int i = 0; i < filters.size(); ++i)
      {
         String pattern = (String) filters.get(i);
         if (pattern.length() > 0) {
            // a leading '-' marks an exclusion pattern
            boolean negativeEntry = (pattern.charAt(0) == '-');
            if (negativeEntry) {
               pattern = pattern.substring(1);
               // A leading exclusion pattern makes every name match by default, so only names
               // under that prefix are left out.
               if (i == 0) {
                  matches = true;
               }
            }
            if (className.startsWith(pattern)) {
               matches = !negativeEntry;
            }
         }
      }
      if (strict)
      {
         return !matches;
      }
      else
      {
         return matches;
      }
   }

    @Override
    public boolean isReplayable() {
        return false;
    }

    @Override
    public boolean isStreamed() {
        return false;
    }
}
