/*
 * Holds String fields describing a putnik along with URLs, two int states and a tag flag, with no
 * behaviour.
 */
package com.brabetix.android.core.comm.entity;

public class CPutnik {
	public String id;
	public String putnik;
	public String putnikPrefiks;
	public String napomena;
	public String tvrtka;
	public String karticaKupcaUrl;
	public String karticaArtiklaUrl;
	public String karticaPutnikaUrl;
	public String oglasnaPlocaUrl;
	public String avatarUrl;
	/**
	 * Uses int states, unlike the boolean slikeTagovi, so readers must compare confirmed and
	 * active against numbers themselves.
	 */
	public int confirmed;
	public boolean slikeTagovi;
	public String slikeTagoviPopis;

	public int active;
}
