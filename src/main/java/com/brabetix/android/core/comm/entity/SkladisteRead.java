/*
 * Wraps one ArrayList of Skladiste, null until assigned; no list is created here.
 */
package com.brabetix.android.core.comm.entity;

import com.brabetix.android.core.entity.Skladiste;

import java.util.ArrayList;

public class SkladisteRead {

    public ArrayList<Skladiste> skladisteList;
}
