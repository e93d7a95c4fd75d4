/*
 * List adapter for form templates that shows each template's name as a row and picks a different
 * row layout for active templates.
 */
package com.brabetix.android.ui.form;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.brabetix.android.R;
import com.brabetix.android.core.entity.extended.AnketaTransakcijaListView;

import java.util.ArrayList;

public class FormEditorAdapter extends ArrayAdapter<AnketaTransakcijaListView> {

    private final Context context;
    private final ArrayList<AnketaTransakcijaListView> ankete;

    public FormEditorAdapter(Context context, ArrayList<AnketaTransakcijaListView> ankete) {
        // Resource id 0 is passed because getView inflates its own layouts and never uses the base
        // class's.
        super(context, 0, ankete);
        this.ankete = ankete;
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // convertView is ignored, so a new row is inflated on every call.
        LayoutInflater inflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View rowView;

        // An active value of exactly 0 gives the plain layout; any other value, such as 1, gives
        // the active layout.
        if (ankete.get(position).active == 0)
            rowView = inflater.inflate(R.layout.template_edit_form_item, parent, false);
        else
            rowView = inflater.inflate(R.layout.template_edit_form_item_active, parent, false);

        TextView textView = (TextView) rowView.findViewById(R.id.tv_form_name);
        textView.setText(ankete.get(position).naziv);
        return rowView;
    }
}
