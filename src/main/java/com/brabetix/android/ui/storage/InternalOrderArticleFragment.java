/*
 * Edits one line of an internal order. It loads the order by document id or creates one, then
 * finds or creates the line for the given sifra. The screen shows the quantity, the note and, if
 * configured, the storage stock, and writes changes back on pause. The three ids come from the
 * arguments or from the saved state, and newOrLoad runs in onCreate before onCreateView needs
 * stavka. If no price-list entry exists, no view is built and the activity is finished. saveStavka
 * keeps the line when its quantity is positive and deletes it otherwise.
 */
package com.brabetix.android.ui.storage;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.brabetix.android.R;
import com.brabetix.android.common.Application;
import com.brabetix.android.core.comm.entity.CPutnik;
import com.brabetix.android.core.data.SpDbHelper;
import com.brabetix.android.core.entity.Cjenik;
import com.brabetix.android.core.entity.InternaNarudzba;
import com.brabetix.android.core.entity.InternaNarudzbaStavka;
import com.brabetix.android.core.entity.Skladiste;
import com.brabetix.android.core.exception.NoDataException;
import com.brabetix.android.helpers.ConfigHelper;
import com.brabetix.android.helpers.EditTextHelper;
import com.brabetix.android.helpers.ViewHelper;

public class InternalOrderArticleFragment extends Fragment {

    private String sifra;
    private InternaNarudzbaStavka stavka;
    private InternaNarudzba narudzba;
    private String internaNarudbaId;
    private String cjenikId;
    private Skladiste skladiste;

    public InternalOrderArticleFragment() {
        this.stavka = null;
        this.narudzba = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // stavka stays null when the price-list lookup failed in onCreate, which already asked the
        // activity to finish, so no view is built.
        if (this.stavka == null)
            return null;
        View v = inflater.inflate(R.layout.office_order_article_detail, container, false);
        setupScreen(v);
        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On first creation the ids come from the fragment arguments; after recreation they come
        // from the bundle written by onSaveInstanceState under the same keys.
        if (savedInstanceState == null) {
            Bundle args = getArguments();
            if (args != null) {
                this.sifra = args.getString("cjenikSifra");
                this.internaNarudbaId = args.getString("DokumentId");
                this.cjenikId = args.getString("CjenikId");
            }
        } else {
            this.sifra = savedInstanceState.getString("cjenikSifra");
            this.internaNarudbaId = savedInstanceState.getString("DokumentId");
            this.cjenikId = savedInstanceState.getString("CjenikId");
        }

        newOrLoad();

        if (this.stavka == null)
            getActivity().finish();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("cjenikSifra", sifra);
        outState.putString("DokumentId", internaNarudbaId);
        outState.putString("CjenikId", cjenikId);
        super.onSaveInstanceState(outState);
    }

    /**
     * Selects all text when the quantity field gains focus, so typing replaces the number; the
     * cast assumes the listener is only attached to an EditText.
     */
    private final View.OnFocusChangeListener mFocusListener = new View.OnFocusChangeListener() {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus) {
				EditText et = EditText.class.cast(v);
				et.selectAll();
			}
		}
	};

    @Override
    public void onPause() {
        // Saving on every pause persists edits whenever the screen leaves the foreground,
        // including configuration changes.
        saveStavka();
        super.onPause();
    }


    private void newOrLoad() {
        this.narudzba = InternaNarudzba.get(Application.getDbHandler(),this.internaNarudbaId);
        if (this.narudzba == null) {
            this.narudzba = new InternaNarudzba();
            this.narudzba.id = internaNarudbaId;
            this.narudzba.cjenikId = cjenikId;
            CPutnik putnik = (CPutnik) Application.getDbHandler().getAppDictionary("putnik");
            // Seconds since the epoch minus a fixed offset; e.g. a clock of 1230336100 seconds
            // gives 100 and urBroj "prefix-100".
            long vrijeme = ((System.currentTimeMillis() / 1000L) - 1230336000L);
            this.narudzba.urBroj = putnik.putnikPrefiks + "-" + String.valueOf(vrijeme);
        }
        // Matches the order line by sifra ignoring case; the first match wins.
        for (InternaNarudzbaStavka item : narudzba.stavke)
            if (item.sifra.equalsIgnoreCase(this.sifra)) {
                this.stavka = item;
                break;
            }

        if (this.stavka == null) {
            SpDbHelper dbHandler = Application.getDbHandler();
            Cjenik cjenik;
            try {
                cjenik = dbHandler.getCjenikBySifraCjenikId(this.sifra,this.cjenikId);
            } catch (NoDataException e) {
                // Leaves stavka null, which makes onCreate finish the activity.
                return;
            }
            this.stavka = new InternaNarudzbaStavka();
            this.stavka.internaNarudzbaId =  narudzba.id;
            this.stavka.sifra = cjenik.sifra;
            this.stavka.naziv = cjenik.naziv;
            // The new line is only added to the in-memory order; it reaches the database when
            // saveStavka saves the order.
            this.narudzba.stavke.add(this.stavka);
        }

        if (ConfigHelper.hasStorage()) {
            this.skladiste = Skladiste.get(Application.getDbHandler(),sifra);
        }

    }

    private void setupScreen(View rootView) {
        if (!ConfigHelper.hasStorage()) {
            ViewHelper.setVisibility(rootView,R.id.layoutStorage,View.GONE);
        } else {
            ViewHelper.setVisibility(rootView,R.id.layoutStorage,View.VISIBLE);
            // A missing storage record is shown as zero stock.
            if (this.skladiste == null)
                ViewHelper.setText(rootView,R.id.editTextStorage,"0");
            else
                ViewHelper.setText(rootView, R.id.editTextStorage, this.skladiste.kolicina.toString());
        }

        fillValues(rootView);
        setInputAccess(rootView);

        EditText quantity = (EditText) rootView.findViewById(R.id.editTextQuantity);
        quantity.setOnFocusChangeListener(mFocusListener);
    }


    private void fillValues(View rootView) {
        // The (int) cast truncates, so a stored quantity of 2.5 is shown as 2.
        ViewHelper.setInteger(rootView,R.id.editTextQuantity, (int) stavka.kolicina);
        ViewHelper.setText(rootView,R.id.editTextNote, this.stavka.napomena);
    }

    private void saveStavka() {
        if (getView() != null) {
            Double kolicina = ViewHelper.getDouble(getView(), R.id.editTextQuantity);
            // An empty or unparseable value (null) or a value of zero or less removes the line
            // from the order and deletes it, instead of saving.
            if (kolicina != null && !(kolicina <= 0.0)) {
                this.stavka.kolicina = kolicina;
                this.stavka.napomena = ViewHelper.getText(getView(), R.id.editTextNote);
                this.narudzba.save(Application.getDbHandler());
            } else {
                this.narudzba.stavke.remove(this.stavka);
                this.stavka.delete(Application.getDbHandler());
            }
        }
    }

    private void setInputAccess(View rootView) {

        EditText text = (EditText)rootView.findViewById(R.id.editTextStorage);
        // Stock is display-only; only quantity and note are read back in saveStavka.
        EditTextHelper.markEditTextReadOnly(text, getActivity());

        EditText qty = (EditText)rootView.findViewById(R.id.editTextQuantity);
        qty.setSelectAllOnFocus(true);

        View root = qty.getRootView();
        root.requestFocus();
    }
}
