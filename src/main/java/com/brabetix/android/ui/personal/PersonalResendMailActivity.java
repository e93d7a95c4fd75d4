/*
 * Screen that switches between two panels: explanation texts with a resend button, and an email
 * entry field. The first button tap fades in the email panel, hides the texts and relabels the
 * button; later taps only show a toast. While the email panel is visible, Up and Back switch back
 * to the texts; otherwise they leave the screen. The email field gets the same clear-icon handling
 * as the sign-in screen.
 */
package com.brabetix.android.ui.personal;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.brabetix.android.R;

public class PersonalResendMailActivity extends Activity
{

	private LinearLayout llResendTexts;
	private LinearLayout llEnterEmail;
	private Button btnResendEmail;
	/**
	 * Static, so every instance of the activity shares it; onCreate resets it, so each new
	 * instance starts with the email panel marked as hidden.
	 */
	private static boolean sendMailScreenVisible;
	private boolean animationInProgress;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.personal_resend_mail_layout);

		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setTitle(getString(R.string.login_dont_know_my_login));

		sendMailScreenVisible = false;

		llResendTexts = (LinearLayout) findViewById(R.id.ll_resend_texts);
		llEnterEmail = (LinearLayout) findViewById(R.id.ll_enter_email);
		btnResendEmail = (Button) findViewById(R.id.btn_resend_reg_mail);
		btnResendEmail.setOnClickListener(resendMailListener);

		EditText etMail = (EditText) findViewById(R.id.et_resend_email);
		etMail.setOnTouchListener(touchListener);
		etMail.addTextChangedListener(new GenericTextWatcher(etMail));

		animationInProgress = false;

	}

	private final View.OnClickListener resendMailListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			// The first tap reveals the email panel; once it is shown, a tap only shows a toast
			// and sends nothing.
			if (!sendMailScreenVisible)
			{
				hideOrShowViews(true);
				sendMailScreenVisible = true;
			}
			else
			{
				Toast.makeText(getApplicationContext(), "Send mail to server!",
						Toast.LENGTH_SHORT).show();
			}
		}
	};

	/**
	 * The incoming panel starts fully transparent, is made visible and fades to opaque over 700
	 * ms, while the outgoing panel is removed from layout at once; the button text is switched to
	 * match.
	 */
	private void hideOrShowViews(boolean show)
	{
		if (!animationInProgress)
		{
			animationInProgress = true;
			if(show)
			{
				btnResendEmail.setText(getString(R.string.login_no_info_button_send_info));

				llEnterEmail.setAlpha(0f);
				llEnterEmail.setVisibility(View.VISIBLE);
				llEnterEmail.animate().alpha(1f).setDuration(700).setListener(null);
				llResendTexts.setVisibility(View.GONE);
				animationInProgress = false;
			}
			else
			{
				btnResendEmail.setText(getString(R.string.login_no_info_button_resend));

				llResendTexts.setAlpha(0f);
				llResendTexts.setVisibility(View.VISIBLE);
				llResendTexts.animate().alpha(1f).setDuration(700).setListener(null);
				llEnterEmail.setVisibility(View.GONE);
				animationInProgress = false;
			}
			animationInProgress = false;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{

			case android.R.id.home:
				// Up first steps back from the email panel to the texts; only from the texts does
				// it finish the activity.
				if (sendMailScreenVisible)
				{
					hideOrShowViews(false);
					sendMailScreenVisible = false;
				}
				else
					finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onBackPressed()
	{
		// Back behaves like Up: it returns from the email panel to the texts, and only otherwise
		// runs the default Back behaviour.
		if (sendMailScreenVisible)
		{
			hideOrShowViews(false);
			sendMailScreenVisible = false;
		}
		else
			super.onBackPressed();
	}

	// Clears the field when the clear icon at its right edge is tapped
	private final View.OnTouchListener touchListener = new View.OnTouchListener()
	{
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			boolean result = false;

			final EditText edit = ((EditText) v);

			if (edit.getCompoundDrawables()[2] != null)
			{
				// Only touches in the icon's strip count; for example, with width 300, right
				// padding 12 and an icon 40 wide, x must be above 248. Down and move events there
				// are consumed as well.
				if (event.getX() > edit.getWidth() - edit.getPaddingRight()
						- edit.getCompoundDrawables()[2].getIntrinsicWidth())
				{
					if (event.getAction() == MotionEvent.ACTION_UP)
					{
						edit.setText("");
						setClearDrawable(edit, false);
						edit.requestFocus();
					}
					result = true;
				}
			}
			return result;
		}
	};

	/**
	 * Shows the clear icon while the email field has text and removes it once the field is empty.
	 */
	private class GenericTextWatcher implements TextWatcher
	{

		private final View view;

		private GenericTextWatcher(View view)
		{
			this.view = view;
		}

		@Override
		public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
		{

		}

		@Override
		public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
		{

			if (charSequence != null && charSequence.length() > 0)
			{
				setClearDrawable((EditText) view, true);
			}
			else
			{
				setClearDrawable((EditText) view, false);
			}
		}

		@Override
		public void afterTextChanged(Editable text)
		{

		}

	}

	/**
	 * Swaps only the right-hand drawable and keeps the other three, each sized to its intrinsic
	 * bounds.
	 */
	private void setClearDrawable(EditText edit, boolean show)
	{
		Drawable[] drawables = edit.getCompoundDrawables();
		if (show)
		{
			drawables[2] = ContextCompat.getDrawable(this, R.drawable.clear_image);
		}
		else
		{
			drawables[2] = null;
		}
		edit.setCompoundDrawablesWithIntrinsicBounds(drawables[0], drawables[1], drawables[2],
				drawables[3]);
	}
}
