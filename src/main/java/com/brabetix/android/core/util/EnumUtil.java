/*
 * Turns text names and integer codes into the two enums, returning a fixed default constant, text
 * or undefined, instead of throwing when a value is unknown.
 */
package com.brabetix.android.core.util;

import com.brabetix.android.core.entity.extended.AnketaQuestionEnum;
import com.brabetix.android.core.entity.extended.DogadjajTypeEnum;

public class EnumUtil {

	public static AnketaQuestionEnum getAnketaQuestionType(String type) {
		AnketaQuestionEnum aqe = AnketaQuestionEnum.text;

		try {
			// valueOf matches the constant name exactly and case-sensitively; an unknown name
			// falls back to text, while a null type throws NullPointerException, which this catch
			// does not cover.
			aqe = AnketaQuestionEnum.valueOf(type);
		} catch (IllegalArgumentException e) {
			aqe = AnketaQuestionEnum.text;
		}

		return aqe;
	}

	public static DogadjajTypeEnum getDogadjajType(String type) {
		DogadjajTypeEnum dte = DogadjajTypeEnum.undefined;

		try {
			// Same lookup; an unmatched name gives undefined.
			dte = DogadjajTypeEnum.valueOf(type);
		} catch (IllegalArgumentException e) {
			dte = DogadjajTypeEnum.undefined;
		}

		return dte;
	}

	public static DogadjajTypeEnum getDogadjajType(int type) {
		DogadjajTypeEnum td = DogadjajTypeEnum.undefined;
		// Each listed code maps to one constant; gaps such as 3, 4, 8 or 10 and any other value
		// give undefined.
		switch (type) {
			case 1:
				td = DogadjajTypeEnum.anketa;
				break;
			case 2:
				td = DogadjajTypeEnum.dokument;
				break;
			case 5:
				td = DogadjajTypeEnum.radnoVrijemePocetak;
				break;
			case 6:
				td = DogadjajTypeEnum.radnoVrijemeKraj;
				break;
			case 7:
				td = DogadjajTypeEnum.poruka;
				break;
			case 9:
				td = DogadjajTypeEnum.posjeta;
				break;
			case 11:
				td = DogadjajTypeEnum.foto;
				break;
			case 15:
				td = DogadjajTypeEnum.attachment;
				break;
			case 16:
				td = DogadjajTypeEnum.priceScan;
				break;
			case 18:
				td = DogadjajTypeEnum.noviKupac;
				break;
			case 19:
				td = DogadjajTypeEnum.updateKupac;
				break;
			case 20:
				td = DogadjajTypeEnum.statusKupca;
				break;
			case 21:
				td = DogadjajTypeEnum.porukaKlijent;
				break;

			default:
				td = DogadjajTypeEnum.undefined;
				break;
		}

		return td;
	}
}
