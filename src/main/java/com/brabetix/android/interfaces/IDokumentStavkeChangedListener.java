/*
 * Callbacks reporting changed entries as strings and removed entries by id.
 */
package com.brabetix.android.interfaces;

import java.util.ArrayList;

public interface IDokumentStavkeChangedListener {
	void changedStavka(ArrayList<String> message);

	void removedStavka(ArrayList<String> ids);

}
