/*
 * Plain public-field holder; the start and end times are strings.
 */
package com.brabetix.android.core.entity;

public class SyncData {
    public String id;
    public String startTime;
    public String endTime;
    public int error = 0;
}
