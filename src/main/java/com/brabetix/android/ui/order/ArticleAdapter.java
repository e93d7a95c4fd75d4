/*
 * Backs an order screen's article list with recycled row views whose controls depend on a screen
 * status. getView inflates a row once, wires its listeners for the status of that moment, then
 * binds the article at each position: group separator, discount, checkbox or quantity controls,
 * title and amounts. Plus and minus clicks ask the ArticleListClickListener for the changed
 * article, and updateView copies that result into the shared list and redraws the row. Rows whose
 * quantity controls are fully open are tracked in openedItems so closeAllViews can slide them
 * shut. The selection flags in dataSelection are kept per position and must be resized through
 * dataSizeChanged whenever the list size changes.
 */
package com.brabetix.android.ui.order;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brabetix.android.R;
import com.brabetix.android.core.entity.RabatnaPolitikaEnum;
import com.brabetix.android.core.entity.extended.ArtiklListView;
import com.brabetix.android.core.util.StringUtil;
import com.brabetix.android.helpers.ConfigHelper;
import com.brabetix.android.helpers.DocFunctions;
import com.brabetix.android.helpers.StringHelper;
import com.brabetix.android.helpers.ViewHelper;

import java.util.ArrayList;
import java.util.List;

public class ArticleAdapter extends ArrayAdapter<ArtiklListView> {
	/**
	 * Callbacks into the owning screen. ArticleAdded and ArticleRemoved must return the article
	 * with its new quantity and packaging, because updateView reads both fields from the returned
	 * value without a null check.
	 */
	public interface ArticleListClickListener {
		public void ShowAllGroupClicked(String grupa);

		public ArtiklListView ArticleAdded(String dokumentId, String artiklShifra);

		public ArtiklListView ArticleRemoved(String dokumentId,
				String artiklShifra);
	}

	/**
	 * NORMAL is the editable mode with plus, minus and quantity buttons. SELECT shows checkboxes,
	 * and REVIEW and REPORT show a read-only quantity. PORTFOLIO hides totals and quantity
	 * controls but keeps the group separators.
	 */
	public static final int STATUS_NORMAL = 0;
	public static final int STATUS_REVIEW = 1;
	public static final int STATUS_REPORT = 2;
	public static final int STATUS_SELECT = 3;
	public static final int STATUS_PORTFOLIO = 4;

	/**
	 * Cached per-position separator decisions used by addSeparator, where UNKNOWN means the
	 * decision has not been computed yet.
	 */
	private static final int STATE_UNKNOWN = 0;
	private static final int STATE_SECTIONED_CELL = 1;
	private static final int STATE_REGULAR_CELL = 2;

	/**
	 * Visual states of a row's quantity controls. GONE hides all three buttons. UNSELECTED shows
	 * only plus, SELECTED shows only the quantity, and FULL shows plus, quantity and minus.
	 */
	protected static final int ADD_STATUS_GONE = 0;
	protected static final int ADD_STATUS_UNSELECTED = 1;
	protected static final int ADD_STATUS_SELECTED = 2;
	protected static final int ADD_STATUS_FULL = 3;

	private LayoutInflater mInflater;
	private ArrayList<ArtiklListView> data;
	private int status = STATUS_NORMAL;
	private int oldStatus = STATUS_NORMAL;
	private DocFunctions docFunctions;
	private ArticleListClickListener mListener = null;
	private int[] mCellStates;
	/**
	 * True only while getView binds a row, so the checkbox listener can tell a programmatic
	 * setChecked from a user tap.
	 */
	private boolean init = false;
	private final String formatTeksta = ConfigHelper.getProizvodPrikazFormat();
	private boolean hasStorage = false;
	private int colorId = R.color.turqouise;
	private boolean search;
	private int resourceID;

	/**
	 * Rows currently in ADD_STATUS_FULL. FULL adds a holder on every call, so one holder can
	 * appear here more than once.
	 */
	private ArrayList<ViewHolder> openedItems = new ArrayList<ViewHolder>();

	private boolean[] dataSelection;

	private String cSymbol = "$";

	private static final String TEMPLATE_NAZIV = "{Naziv}";
	private static final String TEMPLATE_SIFRA = "{Sifra}";
	@SuppressWarnings("unused")
	private static final String TEMPLATE_NAPOMENA = "{Napomena}";
	private static final String TEMPLATE_NEWLINE = "{Newline}";
	private static final String TEMPLATE_TAG = "{Tag}";

	public ArticleAdapter(Context context, int resource, List<ArtiklListView> objects,
						  DocFunctions doc, int status, ArticleListClickListener listener, boolean search) {
		super(context, resource, objects);
		mInflater = LayoutInflater.from(context);
		// objects must be an ArrayList, since this cast throws otherwise. The adapter and its
		// superclass share this one list, so updateView changes the items the superclass also
		// holds.
		data = (ArrayList<ArtiklListView>) objects;
		docFunctions = doc;
		mListener = listener;
		this.status = status;
		// Both arrays are sized to the list at construction. getView indexes dataSelection by
		// position in SELECT mode, so dataSizeChanged has to run after the list grows or shrinks.
		mCellStates = new int[data.size()];
		this.search = search;
		resourceID = resource;
		dataSelection = new boolean[data.size()];

		cSymbol = ConfigHelper.getCurrency();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		init = true;

		if (convertView == null) {
			convertView = mInflater.inflate(resourceID, parent, false);

			holder = new ViewHolder();

			holder.groupSeparator = (RelativeLayout) convertView
					.findViewById(R.id.groupSeperator);
			holder.group = (TextView) convertView.findViewById(R.id.textGroup);
			holder.showAll = (TextView) convertView
					.findViewById(R.id.buttonShowAll);

			holder.plus = (Button) convertView.findViewById(R.id.buttonPlus);
			holder.minus = (Button) convertView.findViewById(R.id.buttonMinus);
			holder.quantitiy = (TextView) convertView
					.findViewById(R.id.textQuantity);

			holder.title = (TextView) convertView.findViewById(R.id.textTitle);

			holder.total = (TextView) convertView.findViewById(R.id.textTotal);
			holder.price = (TextView) convertView.findViewById(R.id.textPrice);
			holder.pkg = (TextView) convertView.findViewById(R.id.textPackage);
			holder.discount = (TextView) convertView
					.findViewById(R.id.textDiscount);
			holder.storage = (TextView) convertView
					.findViewById(R.id.textStorage);
			holder.check = (CheckBox) convertView
					.findViewById(R.id.checkBoxSelect);
			holder.tvNote = (TextView) convertView
					.findViewById(R.id.tv_product_note);

			holder.layoutQuantity = (LinearLayout) convertView
					.findViewById(R.id.layoutQuantity);
			holder.layoutMain = convertView.findViewById(R.id.layoutMain);
			// Listeners are attached only when a row view is first inflated, using the status at
			// that moment. A recycled row keeps them after multipleSelect changes the status.
			if (status == STATUS_NORMAL) {
				holder.plus.setTag(holder);
				holder.plus.setOnClickListener(new View.OnClickListener() {
					@Override
                    public void onClick(View v) {
						// If this row is itself open, closing it starts a slide to SELECTED.
						// addItem then requests FULL, which cancels that slide, and because minus
						// is still visible it skips re-animating and only re-registers the row as
						// open.
						closeAllViews(true);
						addItem(v);
					}
				});
				holder.minus.setTag(holder);
				holder.minus.setOnClickListener(new View.OnClickListener() {
					@Override
                    public void onClick(View v) {
						removeItem(v);
					}
				});
				holder.quantitiy.setTag(holder);
				holder.quantitiy.setOnClickListener(new View.OnClickListener() {
					@Override
                    public void onClick(View v) {
						closeAllViews(true);
						ViewHolder holder = (ViewHolder) v.getTag();
						setAddingVisibility(holder, ADD_STATUS_FULL);
					}
				});
				holder.showAll.setTag(holder);
				holder.showAll.setOnClickListener(new View.OnClickListener() {
					@Override
                    public void onClick(View v) {
						showAllClicked(v);
					}
				});

			} else {
				setAddingVisibility(holder, ADD_STATUS_GONE);
			}

			if (status == STATUS_SELECT || status == STATUS_REVIEW) {
				holder.check.setTag(holder);
				holder.check
						.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(
									CompoundButton buttonView, boolean isChecked) {
								// getView calls setChecked while binding, with init true, so
								// restoring a stored flag does not toggle the selection a second
								// time.
								if (!init) {
									ViewHolder h = (ViewHolder) buttonView
											.getTag();
									if (h != null)
										selectOne(h.position);
								}
							}
						});
			}

			if (status == STATUS_PORTFOLIO) {
				holder.showAll.setTag(holder);
				holder.showAll.setOnClickListener(new View.OnClickListener() {
					@Override
                    public void onClick(View v) {
						showAllClicked(v);
					}
				});
			}

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		ArtiklListView c = data.get(position);
		// update views
		holder.id = c.id;
		holder.position = position;
		// group separator
		if (status == STATUS_NORMAL || status == STATUS_PORTFOLIO) {
			addSeparator(holder, position);
			// Show-all appears only in search mode. It lets the user jump from a search hit to the
			// hit's whole group.
			if (search) {
				holder.showAll.setVisibility(View.VISIBLE);
			} else {
				holder.showAll.setVisibility(View.GONE);
			}
		} else {
			holder.groupSeparator.setVisibility(View.GONE);
		}

		// The discount column is shown only when the discount policy is SVE or STAVKE, and never
		// in PORTFOLIO.
		if (status != STATUS_PORTFOLIO
				&& (docFunctions.rabatnaPolitika == RabatnaPolitikaEnum.SVE || docFunctions.rabatnaPolitika == RabatnaPolitikaEnum.STAVKE)) {
			holder.discount.setVisibility(View.VISIBLE);
		} else {
			holder.discount.setVisibility(View.GONE);
		}

		// checkbox
		holder.check.setVisibility(View.GONE);
		// Every status resets the checkbox, and each branch below also sets the quantity controls,
		// because a recycled view can carry any earlier state.
		if (status == STATUS_NORMAL || status == STATUS_REVIEW) {
			holder.check.setVisibility(View.GONE);
			if (status == STATUS_REVIEW) {
				setAddingVisibility(holder, ADD_STATUS_SELECTED);
			} else if (status == STATUS_NORMAL) {
				holder.layoutMain.setTag(holder);
				// An article that already has a quantity shows its count, and one with none shows
				// only the plus button.
				if (c.kolicina > 0)
					setAddingVisibility(holder, ADD_STATUS_SELECTED);
				else
					setAddingVisibility(holder, ADD_STATUS_UNSELECTED);
			}
		} else if (status == STATUS_REPORT) {
			setAddingVisibility(holder, ADD_STATUS_SELECTED);
			holder.check.setVisibility(View.GONE);
		} else if (status == STATUS_SELECT) {
			holder.check.setVisibility(View.VISIBLE);
			holder.check.setChecked(dataSelection[position]);
		} else if (status == STATUS_PORTFOLIO) {
			holder.check.setVisibility(View.GONE);
			holder.total.setVisibility(View.GONE);
			setAddingVisibility(holder, ADD_STATUS_GONE);
		}

		// data
		holder.title.setText(getArticleTitle(c));

		// A missing stock value counts as 0. For example, stock 3 and quantity 5 give 3 - 5 = -2,
		// so the title turns red. Without storage the title always takes the theme color.
		if (hasStorage
				&& ((c.skladisteKolicina == null ? 0 : c.skladisteKolicina.intValue())
				- c.kolicina < 0))
			holder.title.setTextColor(Color.RED);
		else
			holder.title.setTextColor(getContext().getResources().getColor(
					colorId));

		holder.tvNote.setVisibility(View.GONE);

		setViewData(holder, c);

		init = false;
		return convertView;
	}

	@Override
	public int getCount() {
		int size = 0;
		if (data != null) {
			// Reallocating mCellStates here discards every cached separator decision, so
			// addSeparator recomputes each one from the group names after each count.
			mCellStates = new int[data.size()];
			size = data.size();
		}
		return size;
	}

	@Override
	public ArtiklListView getItem(int position) {
		return data.get(position);
	}

	static class ViewHolder {
		RelativeLayout groupSeparator;
		TextView group;
		TextView showAll;

		TextView total;
		Button plus;
		Button minus;
		TextView price;
		TextView pkg;
		TextView quantitiy;
		TextView discount;
		TextView title;
		TextView storage;
		CheckBox check;
		String id;
		int position;
		TextView tvNote;

		LinearLayout layoutQuantity;

		View layoutMain;

		TranslateAnimation animation = null;
	}

	private void addItem(View v) {
		ViewHolder holder = (ViewHolder) v.getTag();

		setAddingVisibility(holder, ADD_STATUS_FULL);

		// The listener decides the new quantity, and this row only mirrors the returned article.
		ArtiklListView promjena = mListener.ArticleAdded(docFunctions.dokumentId,
				holder.id);
		updateView(holder, promjena);
	}

	private void removeItem(View v) {
		ViewHolder holder = (ViewHolder) v.getTag();

		ArtiklListView promjena = mListener.ArticleRemoved(
				docFunctions.dokumentId, holder.id);
		updateView(holder, promjena);
	}

	/**
	 * Copies the new quantity and packaging into the list item and recomputes the line total with
	 * the row's discount, for example 2.5 * 4 at 10% = 9.0.
	 */
	private void updateView(ViewHolder holder, ArtiklListView promjena) {
		ArtiklListView artikl = getItem(holder.position);
		artikl.kolicina = promjena.kolicina;
		artikl.pakiranje = promjena.pakiranje;
		artikl.cijenaUkupno = artikl.cijena * artikl.kolicina * (1 - artikl.rabat / 100);

		setViewData(holder, artikl);

		// This uses the same stock rule as getView, but it compares against the quantity that the
		// listener returned.
		if (hasStorage
				&& ((artikl.skladisteKolicina == null ? 0
				: artikl.skladisteKolicina.intValue())
				- promjena.kolicina < 0))
			holder.title.setTextColor(Color.RED);
		else
			holder.title.setTextColor(getContext().getResources().getColor(
					colorId));

	}

	@SuppressLint("SetTextI18n")
	private void setViewData(ViewHolder holder, ArtiklListView a) {
		// Prices and totals carry the configured currency symbol and rounding decimals.
		holder.price.setText(cSymbol + StringHelper.roundToString(a.cijena, ConfigHelper.getRoundingDecimals(), 4));
		holder.discount.setText(StringHelper.formatDiscount(a.rabat) + "%");
		holder.quantitiy.setText(String.valueOf(a.kolicina));
		// Packaging text is left unchanged when the article has no packaging, so a recycled view
		// can keep the value of an earlier row.
		if (a.pakiranje != null)
			holder.pkg.setText(String.valueOf(a.pakiranje.pretvorba));

		// Zero quantity clears the total text.
		if (a.kolicina != 0) {
			// Under the SVE or STAVKE policies the total is the discounted cijenaUkupno. Otherwise
			// it is plain price times quantity, for example 2.5 * 4 = 10.0.
			if (docFunctions.rabatnaPolitika == RabatnaPolitikaEnum.SVE || docFunctions.rabatnaPolitika == RabatnaPolitikaEnum.STAVKE)
				holder.total.setText(cSymbol + StringHelper.roundToString(a.cijenaUkupno, ConfigHelper.getRoundingDecimals(), 4));
			else
				holder.total.setText(cSymbol + StringHelper.roundToString(a.cijena * a.kolicina, ConfigHelper.getRoundingDecimals(), 4));
		} else
			holder.total.setText("");

		// storage
		if (hasStorage) {
			if (a.skladisteKolicina == null)
				holder.storage.setText("");
			else
				holder.storage.setText(a.skladisteKolicina.toString());
		}

		if (!StringUtil.isNullOrEmpty(a.napomena)) {
			holder.tvNote.setVisibility(View.VISIBLE);
			holder.tvNote.setText(a.napomena);
		} else
			holder.tvNote.setVisibility(View.GONE);
	}

	/**
	 * A row starts a new group when it is first or when its group name differs from the previous
	 * row's. For groups A, A, B, positions 0 and 2 show a separator and position 1 does not.
	 */
	private void addSeparator(ViewHolder holder, int position) {
		boolean needSeparator = false;

		switch (mCellStates[position]) {
			case STATE_SECTIONED_CELL:
				needSeparator = true;
				break;
			case STATE_REGULAR_CELL:
				needSeparator = false;
				break;
			case STATE_UNKNOWN:
			default:
				if (position == 0)
					needSeparator = true;
				else {
					String previousSection = data.get(position - 1).grupa;
					String currentSection = data.get(position).grupa;

					if (!previousSection.equals(currentSection))
						needSeparator = true;
				}
				// The result is cached, so later binds of the same position take the first two
				// switch cases without comparing names.
				mCellStates[position] = needSeparator ? STATE_SECTIONED_CELL
						: STATE_REGULAR_CELL;
				break;
		}

		if (needSeparator) {
			holder.group.setText(data.get(position).grupa);
			holder.groupSeparator.setVisibility(View.VISIBLE);
		} else
			holder.groupSeparator.setVisibility(View.GONE);
	}

	public void setSearch(boolean search) {
		this.search = search;
	}

	private void showAllClicked(View v) {
		ViewHolder h = (ViewHolder) v.getTag();
		// Reports the group of the tapped row, found through the position stored in the holder
		// when the row was last bound.
		mListener.ShowAllGroupClicked(data.get(h.position).grupa);
	}

	/**
	 * Stores the current status so that false can restore it. Calling this with true twice stores
	 * SELECT as the status to restore.
	 */
	public void multipleSelect(boolean m) {
		if (m) {
			oldStatus = status;
			status = STATUS_SELECT;
		} else {
			status = oldStatus;
		}
	}

	public void clearSelection() {
		if (dataSelection != null) {
			for (int i = 0; i < dataSelection.length; i++)
				dataSelection[i] = false;
		}
	}

	public void selectAll() {
		if (dataSelection != null) {
			for (int i = 0; i < dataSelection.length; i++)
				dataSelection[i] = true;
		}
	}

	/**
	 * Toggles rather than sets the flag, and it ignores positions outside the array.
	 */
	public void selectOne(int pos) {
		if (dataSelection != null && pos >= 0 && pos < dataSelection.length) {
			dataSelection[pos] = !dataSelection[pos];
		}
	}

	/**
	 * Returns the ids of the selected articles in list order, or an empty list when nothing is
	 * selected.
	 */
	public ArrayList<String> getSelectedSifre() {
		ArrayList<String> l = new ArrayList<String>();
		for (int i = 0; i < dataSelection.length; i++) {
			if (dataSelection[i])
				l.add(data.get(i).id);
		}

		return l;
	}

	/**
	 * Flips the row's checkbox. When the row was built with the checkbox listener and no bind is
	 * running, that listener calls selectOne, so the stored selection flips along with it.
	 */
	public void updateHolder(View v) {
		ViewHolder h = (ViewHolder) v.getTag();
		h.check.setChecked(!h.check.isChecked());
	}

	public void dataSizeChanged() {
		// A fresh array also clears every selection.
		dataSelection = new boolean[data.size()];
	}

	/**
	 * Builds the row title from the configured format, or returns the plain name when no format is
	 * set. Only the text before {Newline} is used, so "{Sifra} {Naziv}{Newline}{Napomena}" keeps
	 * "{Sifra} {Naziv}" before the placeholders are filled from the article's code, name and tags.
	 */
	private String getArticleTitle(ArtiklListView a) {
		if (StringUtil.isNullOrEmpty(formatTeksta))
			return a.naziv;

		StringBuilder naziv = new StringBuilder();

		if (formatTeksta.contains(TEMPLATE_NEWLINE))
			naziv.append(formatTeksta.substring(0,
					formatTeksta.indexOf(TEMPLATE_NEWLINE)));
		else
			naziv.append(formatTeksta);

		StringHelper.replace(TEMPLATE_NAZIV, StringUtil.safeString(a.naziv),
				naziv);
		StringHelper.replace(TEMPLATE_SIFRA, StringUtil.safeString(a.id), naziv);
		StringHelper.replace(TEMPLATE_TAG, StringUtil.safeString(a.tags), naziv);

		return naziv.toString().trim();
	}

	private void setAddingVisibility(ViewHolder holder, int addStatus) {
		this.setAddingVisibility(holder, addStatus, false);
	}

	@SuppressWarnings("WeakerAccess")
	protected void setAddingVisibility(final ViewHolder holder, final int addStatus, boolean animated) {
		// Stops any unfinished slide first, so the newest requested state decides how the row ends
		// up.
		if (holder.animation != null && !holder.animation.hasEnded()) {
			holder.animation.cancel();
			holder.animation = null;
			holder.layoutMain.clearAnimation();
		}

		switch (addStatus) {
			case ADD_STATUS_GONE:
				holder.plus.setVisibility(View.GONE);
				holder.quantitiy.setVisibility(View.GONE);
				holder.minus.setVisibility(View.GONE);
				break;
			case ADD_STATUS_UNSELECTED: {
				if (animated) {
					int move = (int) ViewHelper.getPixelFromDP(100,
							this.getContext());
					final View minus = holder.minus;
					final Button plus = holder.plus;
					final View quantitiy = holder.quantitiy;
					final View animView = holder.layoutMain;
					TranslateAnimation anim = new TranslateAnimation(0, -move,
							0, 0);
					anim.setDuration(200);
					anim.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							// The swap happens only if minus is still visible when the slide ends.
							// If something else has already changed the buttons, this callback
							// leaves them alone.
							if (minus.getVisibility() == View.VISIBLE) {
								animView.clearAnimation();
								plus.setVisibility(View.VISIBLE);
								plus.setBackgroundColor(getContext()
										.getResources().getColor(
												R.color.gray_back_dark));
								plus.setTextColor(getContext().getResources()
										.getColor(colorId));

								quantitiy.setVisibility(View.GONE);
								minus.setVisibility(View.GONE);
							}
						}
					});
					holder.animation = anim;
					holder.layoutMain.startAnimation(anim);

				} else {
					holder.plus.setVisibility(View.VISIBLE);
					holder.plus.setBackgroundColor(getContext().getResources()
							.getColor(R.color.gray_back_dark));
					holder.plus.setTextColor(getContext().getResources()
							.getColor(colorId));

					holder.quantitiy.setVisibility(View.GONE);
					holder.minus.setVisibility(View.GONE);
				}
				// UNSELECTED and SELECTED both mean the row is closed, so they drop one entry for
				// the holder from openedItems.
				openedItems.remove(holder);
				break;
			}
			case ADD_STATUS_SELECTED: {
				if (animated) {
					int move = (int) ViewHelper.getPixelFromDP(100,
							this.getContext());
					final View minus = holder.minus;
					final Button plus = holder.plus;
					final View quantitiy = holder.quantitiy;
					final View animView = holder.layoutMain;
					TranslateAnimation anim = new TranslateAnimation(0, -move,
							0, 0);
					anim.setDuration(200);
					anim.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {

							if (minus.getVisibility() == View.VISIBLE) {
								animView.clearAnimation();
								plus.setVisibility(View.GONE);
								plus.setBackgroundColor(getContext()
										.getResources().getColor(colorId));
								plus.setTextColor(getContext().getResources()
										.getColor(R.color.white));

								quantitiy.setVisibility(View.VISIBLE);
								minus.setVisibility(View.GONE);
							}
						}
					});
					holder.animation = anim;
					holder.layoutMain.startAnimation(anim);

				} else {
					holder.plus.setVisibility(View.GONE);
					holder.plus.setBackgroundColor(getContext().getResources()
							.getColor(colorId));
					holder.plus.setTextColor(getContext().getResources()
							.getColor(R.color.white));

					holder.quantitiy.setVisibility(View.VISIBLE);
					holder.minus.setVisibility(View.GONE);
				}
				openedItems.remove(holder);
				break;
			}
			case ADD_STATUS_FULL: {
				// Reveals and animates only when the row is not already open, so tapping plus or
				// the quantity again on an open row leaves it in place.
				if (holder.minus.getVisibility() != View.VISIBLE) {
					int move = (int) ViewHelper.getPixelFromDP(100,
							this.getContext());

					holder.plus.setVisibility(View.VISIBLE);
					holder.plus.setBackgroundColor(getContext().getResources()
							.getColor(colorId));
					holder.plus.setTextColor(getContext().getResources()
							.getColor(R.color.white));
					holder.quantitiy.setVisibility(View.VISIBLE);
					holder.minus.setVisibility(View.VISIBLE);
					TranslateAnimation anim = new TranslateAnimation(-move, 0,
							0, 0);
					anim.setDuration(400);
					holder.animation = anim;
					holder.layoutMain.startAnimation(anim);
				}
				openedItems.add(holder);
				break;
			}
		}
	}

	public void setThemeColorId(int colorId) {
		this.colorId = colorId;
	}

	public void setHasStorage(boolean hasStorage) {
		this.hasStorage = hasStorage;
	}

	public void closeAllViews(boolean b) {
		// iterate over a copy, setAddingVisibility removes entries from openedItems
		for (ViewHolder view : new ArrayList<ViewHolder>(openedItems)) {
			// Each open row closes to the state its article's quantity calls for: the quantity
			// when it is above 0, otherwise the plus button.
			if (getItem(view.position).kolicina > 0)
				setAddingVisibility(view, ADD_STATUS_SELECTED, b);
			else
				setAddingVisibility(view, ADD_STATUS_UNSELECTED, b);
		}

		// The clear removes any entries still left, since FULL can add the same holder twice while
		// each close removes only one entry.
		openedItems.clear();
	}
}
