/*
 * Token-entry text view for email addresses: typed text becomes a ClientEmail token, and each
 * token is drawn as an inflated emailing_token layout labelled with its address.
 */
package com.brabetix.android.ui.emailing;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brabetix.android.R;
import com.tokenautocomplete.TokenCompleteTextView;

public class ContactsCompletionView extends TokenCompleteTextView {

    public ContactsCompletionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected View getViewForObject(Object object) {

        // Only ClientEmail objects are expected here, because defaultObject below is what turns
        // typed text into tokens.
        ClientEmail cEmail = (ClientEmail)object;


        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        LinearLayout view = (LinearLayout)inflater.inflate(R.layout.emailing_token, (ViewGroup)getParent(), false);
        ((TextView)view.findViewById(R.id.email_token_name)).setText(cEmail.getEmail());

        return view;
    }

    @Override
    protected Object defaultObject(String completionText) {
        //Stupid simple example of guessing if we have an email or not
        int index = completionText.indexOf('@');
        if (index == -1) {
            return new ClientEmail(completionText.replace(" ", "") + "@email.com");
        } else {
            return new ClientEmail(completionText);
        }
    }

    @Override
    public boolean enoughToFilter() {
        // Returning true lets suggestions filter at any text length, including empty text.
        return true;
    }
}
