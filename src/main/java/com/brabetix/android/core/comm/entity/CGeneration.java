/*
 * Holds four int fields and isLast, which starts true rather than false.
 */
package com.brabetix.android.core.comm.entity;

public class CGeneration {

	public boolean isLast = true;
	public int dataPackageItemID;
	public int dataTransferID;
	public int generation;
	public int maxGeneration;
}
