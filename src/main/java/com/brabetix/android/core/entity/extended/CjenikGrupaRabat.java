/*
 * Record linking a product group to a price list with a discount, its display string, an active
 * flag and a generation number.
 */
package com.brabetix.android.core.entity.extended;

/**
 * Objekt grupe cjenika.
 */
public class CjenikGrupaRabat {

    /**
     * id and generacija are boxed, so either may be null.
     */
    public Integer id;
    public String grupaProizvodaId;
    public String cjenikId;
    public double rabat;
    public String rabatPrikaz;
    public int aktivan;
    public Long generacija;
}
