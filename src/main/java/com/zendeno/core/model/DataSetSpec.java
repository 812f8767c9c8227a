package com.zendeno.core.model;

/**
 * Identifies the data set a flag response refers to.
 */
public class DataSetSpec
{
}
