/*
 * Enumerates three tax policy choices, the last being NISTA.
 */
package com.brabetix.android.core.entity;

public enum PoreznaPolitikaEnum
{
	POREZ_NA_PROMET,
	PDV,
	NISTA
	;

}
