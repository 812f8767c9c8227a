package com.zendeno.core.comm;

import java.io.Serializable;

/**
 * An error that ended an earlier analysis of a heap dump, kept with the data set it belongs to.
 */
public class AnalysisError implements Serializable
{
}
