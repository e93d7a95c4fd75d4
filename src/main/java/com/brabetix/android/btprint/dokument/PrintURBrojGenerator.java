package com.brabetix.android.btprint.dokument;

import com.brabetix.android.core.entity.Dokument;
import com.brabetix.android.helpers.ConfigHelper;
import com.brabetix.android.helpers.StringHelper;

public class PrintURBrojGenerator {
    private Dokument mDokument;
    private String mPutnikPrefiks;

    public PrintURBrojGenerator(Dokument dokument, String putnikPrefiks) {
        mDokument = dokument;
        mPutnikPrefiks = putnikPrefiks;
    }

    public String generateUrBroj() {
        return getUrBroj();
    }

    /**
     * Ukoliko je u configu setiran specijalni template za broj dokumenta, dohvacamo ga i vrsimo formatiranje
     * <p/>
     * Primjer templatea:
     * GGGGSSSSSSPPPPPPPPPPTTTTTTTTTTNNNNNNNNNN
     * <p/>
     * gdje je
     * G - godina
     * S - sifra poslovnog prostora
     * P - prefiks putnika
     * T - template broja
     * N - broj dokumenta
     */
    private String getUrBroj() {
        String urBroj = mDokument.URBrojDokumenta;

        // Without a special template for this transaction type the stored URBrojDokumenta is
        // returned unchanged.
        if (ConfigHelper.isSpecialBrojRacuna(mDokument.vrstaTransakcije)) {
            urBroj = getSpecialBrojRacuna();
        }

        return urBroj;
    }

    private String getSpecialBrojRacuna() {
        // Integer division drops the last four digits, e.g. 12340506 / 10000 = 1234.
        int godina = mDokument.datum / 10000;

        String template = ConfigHelper.getBrojTemplate(mDokument.vrstaTransakcije);
        String urBroj = this.generateNumber(template, godina);

        return urBroj;
    }

    /**
     * Passes run N, S, P, G, T; a letter inside a value inserted earlier is rewritten by a later
     * pass, so the order changes the output.
     */
    private String generateNumber(String template, int godina) {
        // The padding prefix lets a short value fill every slot: number 42 in NNNNNN puts 4 and 2
        // at the end and the rest comes from the padding.
        String result = replaceFromBehind(template, StringHelper.getPadding("0", 10) + String.valueOf(mDokument
                .brojDokumenta), 'N');
        result = replaceFromBehind(result,
                StringHelper.getPadding("0", 10) + ConfigHelper.getSifraPoslovniProstor(), 'S');
        result = replaceFromBehind(result, StringHelper.getPadding("0", 10) + mPutnikPrefiks, 'P');
        // The year gets no padding, so the template must not hold more G slots than the year has
        // digits.
        result = replaceFromBehind(result, String.valueOf(godina), 'G');
        result = replaceFromBehind(result,
                StringHelper.getPadding("0", 10) + ConfigHelper.getBrojTemplate(mDokument.vrstaTransakcije), 'T');

        return result;
    }

    /**
     * Zamijenjuje znakove replacementChar u prvom stringu vrijednostima iz drugog stringa krecuci od kraja
     *
     * @param source
     * @param replacement
     * @param replacementChar
     * @return
     */
    private String replaceFromBehind(String source, String replacement, char replacementChar) {
        // Walks both strings from the end, so values fill the rightmost slots first. The
        // replacement must have at least as many characters as source has replacementChar, or
        // charAt gets an index below zero.
        StringBuilder sb = new StringBuilder();
        int replIndex = replacement.length() - 1;
        for (int i = source.length() - 1; i >= 0; i--) {
            if (source.charAt(i) == replacementChar) {
                sb.append(replacement.charAt(replIndex--));
            } else {
                sb.append(source.charAt(i));
            }
        }

        return sb.reverse().toString();
    }
}
