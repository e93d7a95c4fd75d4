package com.brabetix.android.core.entity;

import com.brabetix.android.core.entity.extended.AnketaQuestion;
import com.brabetix.android.core.entity.extended.AnketaTipEnum;
import com.brabetix.android.core.entity.extended.DistributionItem;

/**
 * AnketaTemplate
 * 
 */
public class AnketaTemplate {

	/** Id */
	public String id;

	/** Naziv */
	public String naziv;

	/** Description */
	public String description;

	/** questions */
	public AnketaQuestion[] pitanja;
	
	/** active flag */
	public int aktivan;

	/** sort order of within same level */
	public String sort;

	/** anketa tip*/
	public AnketaTipEnum tipAnkete;

	/** predupis usage flag */
	public int koristiPredupis;
	
	/** distribution */
	public DistributionItem[] distribution;

}
