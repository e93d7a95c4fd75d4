/*
 * Lets the user swipe through the products of one price scan, with one PriceScanItemFragment per
 * product in a ViewPager. On first start the scan ids, the product arrays and the flags come from
 * the intent extras. After the activity is recreated they come from the saved bundle instead. The
 * adapter turns each page index into an argument bundle for that fragment. Index i of the name and
 * code arrays must describe the same product.
 */
package com.brabetix.android.ui.pricescan;

import android.app.Fragment;
import android.app.FragmentManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.brabetix.android.R;
import com.brabetix.android.ui.PagerFragmentActivity;
import com.brabetix.android.ui.util.view.TextViewLato;

public class NavigationPriceScanItemActivity extends PagerFragmentActivity implements PriceScanItemFragment.OnItemAvailableChangedListener{
	String priceScanId, lokacijaId, templateId, priceScanName;
	String[] proizvodNaziv, proizvodSifra;
	int selected, total;
    boolean readOnly = false;
    int[] zbroj;
    int position = 0;
	
	/**
	 * Builds the action bar's custom view: a bold, all-caps, white "done" label. It is vertically
	 * centered and as tall as the bar.
	 */
	private TextViewLato getCustomTitle()
	{
		TextViewLato tv = new TextViewLato(this);
		android.view.ViewGroup.LayoutParams params = new android.view.ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
		tv.setLayoutParams(params);
		tv.setAllCaps(true);
		tv.setTypeface(tv.getTypeface(), Typeface.BOLD);
		tv.setText(R.string.done);
		tv.setTextColor(Color.WHITE);
		tv.setGravity(Gravity.CENTER_VERTICAL);
		return tv;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		getActionBar().setDisplayShowHomeEnabled(true);
		getActionBar().setDisplayHomeAsUpEnabled(false);
		getActionBar().setDisplayShowTitleEnabled(false);
		getActionBar().setCustomView(getCustomTitle());
		getActionBar().setDisplayShowCustomEnabled(true);

        // Saved state takes priority over the intent, and its keys match those written in
        // onSaveInstanceState. If neither bundle exists, the fields keep their defaults and the
        // pager shows no pages.
        if(savedInstanceState != null)
        {
            this.templateId = savedInstanceState.getString("TemplateId");
            this.lokacijaId = savedInstanceState.getString("LokacijaId");
            this.priceScanId = savedInstanceState.getString("PriceScanId");
            this.proizvodNaziv = savedInstanceState.getStringArray("ProizvodNaziv");
            this.proizvodSifra = savedInstanceState.getStringArray("ProizvodSifra");
            this.readOnly = savedInstanceState.getBoolean("ReadOnly");
            this.selected = savedInstanceState.getInt("Selected");
            this.total = savedInstanceState.getInt("Total");
            this.priceScanName = savedInstanceState.getString("PriceScanName");
        }
        else
        {
            final Bundle b = getIntent().getExtras();
            if (b != null) {
                this.lokacijaId = b.getString("LokacijaId");
                this.templateId = b.getString("TemplateId");
                this.priceScanId = b.getString("PriceScanId");
                this.proizvodNaziv = b.getStringArray("ProizvodNaziv");
                this.proizvodSifra = b.getStringArray("ProizvodSifra");
                this.priceScanName = b.getString("PriceScanName");
                this.readOnly = b.getBoolean("ReadOnly");
                this.selected = b.getInt("Selected");
                this.total = b.getInt("Total");
                // This is the starting page index. getInt gives 0 when the extra is missing.
                this.position = b.getInt("Position");
            }
        }

		mViewPager = (ViewPager)findViewById(R.id.pager);
		// The adapter keeps the arrays and ids passed here. Selected, total and readOnly are read
		// from this activity each time a page is built.
		MyFragmentPagerAdapter mMyFragmentPagerAdapter = new MyFragmentPagerAdapter(getFragmentManager(), this.proizvodNaziv, this.proizvodSifra, this.lokacijaId, this.templateId, this.priceScanId, this.priceScanName);
		mViewPager.setAdapter(mMyFragmentPagerAdapter);	
		// ViewPager clamps an index that is out of range: with 3 products, position 5 opens page
		// 2.
		mViewPager.setCurrentItem(position);
	}

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // These keys must match the ones read back in onCreate.
        outState.putString("PriceScanId",this.priceScanId);
        outState.putString("LokacijaId",this.lokacijaId);
        outState.putString("TemplateId",this.templateId);
        outState.putBoolean("ReadOnly", this.readOnly);
        outState.putInt("Selected", this.selected);
        outState.putInt("Total", this.total);
        outState.putStringArray("ProizvodNaziv",this.proizvodNaziv);
        outState.putStringArray("ProizvodSifra",this.proizvodSifra);
        outState.putString("PriceScanName",this.priceScanName);

        super.onSaveInstanceState(outState);
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		// Home closes this activity.
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	protected void onResume() {		
		super.onResume();
		
	}
	
	/**
	 * FragmentStatePagerAdapter removes fragments that go off screen and keeps their saved state.
	 * It calls getItem again when a fragment is needed.
	 */
	private class MyFragmentPagerAdapter extends FragmentStatePagerAdapter {
		String[] proizvodNaziv, proizvodSifra;
		String lokacijaId, templateId, priceScanId, priceScanName;
		
		public MyFragmentPagerAdapter (FragmentManager fm, String[] proizvodNaziv, String[] proizvodSifra, String lokacijaId, String templateId, String priceScanId, String priceScanName) {
			super(fm);
			this.proizvodNaziv = proizvodNaziv;
			this.proizvodSifra = proizvodSifra;
			this.lokacijaId = lokacijaId;
			this.templateId = templateId;
			this.priceScanId = priceScanId;
			this.priceScanName = priceScanName;
		}
		
		@Override
		public Fragment getItem(int index) {
			Bundle b = new Bundle();
			b.putString("PriceScanId", priceScanId);
			b.putString("LokacijaId", lokacijaId);
			b.putString("TemplateId",templateId);
			b.putString("PriceScanName",priceScanName);
			// The same index picks the name and the code: page 2 gets proizvodNaziv[2] and
			// proizvodSifra[2].
			b.putString("ProizvodNaziv", proizvodNaziv[index]);
			b.putString("ProizvodSifra", proizvodSifra[index]);
			b.putInt("Selected", selected);
			b.putBoolean("ReadOnly", readOnly);
			b.putInt("Total", total);
			return PriceScanItemFragment.newInstance(b);
		}

		@Override
		public int getCount() {
			// The page count follows the names array, so a null array gives an empty pager.
			return proizvodNaziv != null ? proizvodNaziv.length : 0;
		}
		
	}
	
	private ViewPager mViewPager;

    @Override
    public void onItemAvailableChanged(int size) {
    }
}
