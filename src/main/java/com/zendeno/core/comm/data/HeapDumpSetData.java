/*
 * Describes one heap object set: counts and sizes copied from an ObjectSet, optional deep and
 * retained sizes, error details, and a set of allocation ids read from the stream. The error
 * constructors only mark the error and keep its cause. The ObjectSet constructors fill the
 * statistics through loadFrom. Totals are sums of the instance and array parts.
 */
package com.zendeno.core.comm.data;

import com.zendeno.agent.util.CustomDataInput;
import com.zendeno.core.comm.AnalysisError;
import com.zendeno.core.heap.ObjectSet;
import com.zendeno.core.classdump.HeapItemClass;
import com.zendeno.core.util.collections.sets.IdSet;
import com.zendeno.core.util.factory.IdSetFactory;

import java.io.File;
import java.io.IOException;

public class HeapDumpSetData extends ProfilingData
{
	private int setNumber;
	private int instanceCount;
	private long instanceSize;
	private int classCount;
	private Long singleClassId;
	private int arrayCount;
	private long arraySize;
	private HeapItemClass singleArrayClass;
	private boolean hasSingleAllocationSpot;
	/**
	 * Both start at -1 and keep that value until their setters run.
	 */
	private long deepSize = -1, retainedSize = -1;
	private boolean error;
	private AnalysisError existingAnalysisError;
	private File analysisBackupFile;
	private boolean dominatorCalcOOME;
	private IdSet allocationIds;
	private Throwable throwable;
	private String remoteThrowableTrace;

	/**
	 * Marks only the error flag; every statistic keeps its default of 0 or null.
	 */
	public HeapDumpSetData(boolean error)
	{
		this.error = error;
	}

	/**
	 * Keeps the local cause and marks the set as failed.
	 */
	public HeapDumpSetData(Throwable throwable)
	{
		this.throwable = throwable;
		this.error = true;
	}

	/**
	 * Keeps the error trace as a string instead of a Throwable, and marks the set as failed.
	 */
	public HeapDumpSetData(String remoteThrowableTrace)
	{
		this.remoteThrowableTrace = remoteThrowableTrace;
		this.error = true;
	}

	/**
	 * A null set leaves every statistic at its default, so getTotalSize returns 0.
	 */
	public HeapDumpSetData(ObjectSet data)
	{
		if(data != null)
		{
			loadFrom(data);
		}
	}

	/**
	 * Runs the ObjectSet constructor first, then attaches the analysis error, the backup file and
	 * the dominatorCalcOOME flag, none of which loadFrom touches.
	 */
	public HeapDumpSetData(ObjectSet data, AnalysisError existingAnalysisError, File analysisBackupFile, boolean dominatorCalcOOME)
	{
		this(data);
		this.existingAnalysisError = existingAnalysisError;
		this.analysisBackupFile = analysisBackupFile;
		this.dominatorCalcOOME = dominatorCalcOOME;
	}

	public HeapDumpSetData()
	{
	}

	/**
	 * Overwrites every statistic from the given set but leaves sizes, errors and allocation ids as
	 * they were; data must not be null.
	 */
	public void loadFrom(ObjectSet data)
	{
		setNumber = data.getId();
		instanceCount = data.getClassObjectCount();
		instanceSize = data.getClassObjectSize();
		arrayCount = data.getInstanceCount();
		arraySize = data.getInstanceSize();
		singleClassId = data.getSingleClassId();
		singleArrayClass = data.getUniformType();
		classCount = data.getNonArrayClassCount();
		hasSingleAllocationSpot = data.hasUniformAllocationSpot();
	}

	public long getDeepSize()
	{
		return deepSize;
	}

	public void setDeepSize(long deepSize)
	{
		this.deepSize = deepSize;
	}

	public void setRetainedSize(long retainedSize)
	{
		this.retainedSize = retainedSize;
	}

	public long getRetainedSize()
	{
		return retainedSize;
	}

	public int getSetNumber()
	{
		return setNumber;
	}

	/**
	 * Example: 12 instances plus 3 arrays give 15; getTotalObjectCount returns the same sum.
	 */
	public int getTotalCount()
	{
		return instanceCount + arrayCount;
	}

	/**
	 * Example: 1000 bytes of instances plus 240 of arrays give 1240. CollectionEntry uses this as
	 * its starting size.
	 */
	public long getTotalSize()
	{
		return instanceSize + arraySize;
	}

	public int getTotalObjectCount()
	{
		return arrayCount + instanceCount;
	}

	public int getInstanceCount()
	{
		return instanceCount;
	}

	public long getInstanceSize()
	{
		return instanceSize;
	}

	public int getClassCount()
	{
		return classCount;
	}

	public boolean hasSingleClassId()
	{
		// A zero id, or one never loaded, means no single class.
		return singleClassId != null && singleClassId.longValue() != 0;
	}

	public Long getSingleClassId()
	{
		return singleClassId;
	}

	public int getArrayCount()
	{
		return arrayCount;
	}

	public long getArraySize()
	{
		return arraySize;
	}

	public boolean hasSingleArrayClass()
	{
		return singleArrayClass != null;
	}

	public HeapItemClass getSingleArrayClass()
	{
		return singleArrayClass;
	}

	public boolean hasSingleAllocationSpot()
	{
		return hasSingleAllocationSpot;
	}

	public boolean hasError()
	{
		return error;
	}

	public Throwable getThrowable()
	{
		return throwable;
	}

	public String getRemoteThrowableTrace()
	{
		return remoteThrowableTrace;
	}

	public IdSet getAllocationIds()
	{
		return allocationIds;
	}

	public AnalysisError getExistingAnalysisError()
	{
		return existingAnalysisError;
	}

	public File getAnalysisBackupFile()
	{
		return analysisBackupFile;
	}

	public boolean isDominatorCalcOOME()
	{
		return dominatorCalcOOME;
	}

	@Override
	public void readCustom(CustomDataInput in, int version) throws IOException 
	{
		super.readCustom(in, version);

		// The kind of id set to build is itself read from the stream, so the set's type depends on
		// the sender.
		allocationIds = IdSetFactory.create(in.readIdSetType());

		// Each id is preceded by a true marker, and false ends the run. For example, true, 5,
		// true, 9, false yields ids 5 and 9.
		while(in.readBoolean())
		{
			allocationIds.add(in.readCompactLong());
		}

		// Read last, this overwrites any error flag a constructor set.
		error = in.readBoolean();
	}

	@Override
	public boolean isStreamed()
	{
		return false;
	}

	@Override
	public boolean isReplayable()
	{
		return true;
	}

	/**
	 * Appends the base class text after the closing brace.
	 */
	@Override
	public String toString()
	{
		return "HeapDumpSetData{" +
				"setNumber=" + setNumber +
				", instanceCount=" + instanceCount +
				", instanceSize=" + instanceSize +
				", classCount=" + classCount +
				", singleClassId=" + singleClassId +
				", arrayCount=" + arrayCount +
				", arraySize=" + arraySize +
				", singleArrayClass=" + singleArrayClass +
				", hasSingleAllocationSpot=" + hasSingleAllocationSpot +
				", deepSize=" + deepSize +
				", retainedSize=" + retainedSize +
				", error=" + error +
				", existingAnalysisError=" + existingAnalysisError +
				", analysisBackupFile=" + analysisBackupFile +
				", dominatorCalcOOME=" + dominatorCalcOOME +
				", allocationIds=" + allocationIds +
				", throwable=" + throwable +
				", remoteThrowableTrace='" + remoteThrowableTrace + '\'' +
				'}' + " " +
				super.toString();
	}
}
