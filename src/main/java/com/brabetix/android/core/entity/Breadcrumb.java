/*
 * Records one location sample: its time, GPS position, and the device's charging state and battery
 * level.
 */
package com.brabetix.android.core.entity;

import com.brabetix.android.core.entity.extended.GPS;

import java.util.Date;

/**
 * Breadcrumb
 * 
 */
public class Breadcrumb {

	/** Id */
	public String id;

	public Date datumVrijeme;

	public GPS gps;
	
	public boolean isCharging;
	
	public float batteryLevel;

}
