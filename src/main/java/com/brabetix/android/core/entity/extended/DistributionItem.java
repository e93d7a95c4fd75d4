/*
 * Holds an id plus anketaTemplateId, putnikRowid and kupacPodjelaGrupaTag strings.
 */
package com.brabetix.android.core.entity.extended;

public class DistributionItem implements Comparable<PriceScanStavka> {

    public String id;
    public String anketaTemplateId;
    public String putnikRowid;
    public String kupacPodjelaGrupaTag;

    @Override
    public int compareTo(PriceScanStavka another) {
        return 0;
    }

}
