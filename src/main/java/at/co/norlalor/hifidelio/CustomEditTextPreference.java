/*
 * Lets code switch a text preference's edit field between plain and masked input at run time; the
 * three constructors only pass through to EditTextPreference.
 */
package at.co.norlalor.hifidelio;

import android.content.Context;
import android.preference.EditTextPreference;
import android.text.InputType;
import android.util.AttributeSet;

/**
 * An EditTextPreference whose edit field can hide what is typed, for keys and passwords.
 */
public class CustomEditTextPreference extends EditTextPreference {

	public CustomEditTextPreference(Context context) {
		super(context);
	}

	public CustomEditTextPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomEditTextPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * With true the edit field shows dots instead of the typed text, with false the text itself.
	 */
	public void setPasswordMode(boolean passwordMode) {
		if (passwordMode) {
			// The password variation is combined with TYPE_CLASS_TEXT so that the field stays a
			// text field.
			getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		} else {
			// setInputType replaces the whole value, so this also drops the password variation.
			getEditText().setInputType(InputType.TYPE_CLASS_TEXT);
		}
	}
}
