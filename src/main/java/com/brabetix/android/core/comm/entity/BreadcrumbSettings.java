/*
 * Holds one float and three int settings, all zero until assigned.
 */
package com.brabetix.android.core.comm.entity;

public class BreadcrumbSettings {

    public float minDistance;
    public int minSeconds;
    public int syncIntervals;
    public int minFilterPrecision;
}
