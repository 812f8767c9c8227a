/*
 * Orders monitor records by ascending start time for the sort in MonitorSnapshot. End times are
 * ignored, so records with the same start compare equal.
 */
package com.zendeno.core.comm.data;

import com.zendeno.core.classdump.MonitorRecord;

import java.util.Comparator;

class TimestampComparator implements Comparator {
   final MonitorSnapshot owner;

   TimestampComparator(MonitorSnapshot owner)
   {
      this.owner = owner;
   }

   public int compareTimestamps(MonitorRecord record1, MonitorRecord record2)
   {
      return Long.compare(record1.getStartTime(), record2.getStartTime());
   }

   public int compare(Object a, Object b)
   {
      return compareTimestamps((MonitorRecord) a, (MonitorRecord) b);
   }
}
