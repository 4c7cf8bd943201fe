package com.pribeza.finsamobile.util;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DecimalInputFilter implements InputFilter {

    Pattern mPattern;

    public DecimalInputFilter(int digitsBeforeZero, int digitsAfterZero) {

        // For (5, 2) this builds "[0-9]{0,5}+((\.[0-9]{0,2})?)||(\.)?", so each bound equals
        // its argument.
        mPattern = Pattern.compile("[0-9]{0," + digitsBeforeZero
                + "}+((\\.[0-9]{0," + digitsAfterZero + "})?)||(\\.)?");
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

        // Tests the field text as it would be after this edit. Returning "" rejects the edit and
        // null accepts it.
        String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end) + dest.subSequence(dend, dest.length());
        Matcher matcher = mPattern.matcher(result);
        if (!matcher.matches())
            return "";

        return null;
    }
}
