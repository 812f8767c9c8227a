/*
 * Reads one method record: name, signature, defining class id, then a flag-terminated list of
 * dependent class ids. LoadInfo resolves these ids to class names through its own index.
 */
package com.zendeno.core.comm.data;

import com.zendeno.agent.util.CustomDataInput;
import com.zendeno.core.util.factory.IdSetFactory;
import com.zendeno.core.util.collections.IdCollection;

import java.io.IOException;

class MethodInfo {
   String methodName;
   String methodSignature;
   long definingClassId;
   IdCollection dependentClasses;

   MethodInfo(CustomDataInput instream) throws IOException {
      methodName = instream.readUTF();
      methodSignature = instream.readUTF();
      definingClassId = instream.readId();
      // The count only sizes the id queue. The ids themselves are read until a false flag, so the
      // two numbers may differ.
      int dependentClassCount = instream.readCount();
      dependentClasses = IdSetFactory.createLongQueue(dependentClassCount);
      while (instream.readBoolean()) {
         long dependentClassId = instream.readId();
         dependentClasses.add(dependentClassId);
      }
   }

   @Override
   public String toString()
   {
      return "MethodInfo{" +
              "methodName='" + methodName + '\'' +
              ", methodSignature='" + methodSignature + '\'' +
              ", definingClassId=" + definingClassId +
              ", dependentClasses=" + dependentClasses.size() +
              '}';
   }
}
