/*
 * Wraps a single AnketaPredupis field, null until assigned.
 */
package com.brabetix.android.core.comm.entity;

import com.brabetix.android.core.entity.extended.AnketaPredupis;

public class JsonReadMoreObject {

	public AnketaPredupis predupisAnkete;
}
