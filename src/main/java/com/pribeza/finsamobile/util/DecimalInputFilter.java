package com.pribeza.finsamobile.util;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DecimalInputFilter implements InputFilter {

    Pattern mPattern;

    public DecimalInputFilter(int digitsBeforeZero, int digitsAfterZero) {

        // For (5, 2) this builds "[0-9]{0,4}+((\.[0-9]{0,1})?)||(\.)?", so each bound is one less
        // than its argument.
        mPattern = Pattern.compile("[0-9]{0," + (digitsBeforeZero - 1)
                + "}+((\\.[0-9]{0," + (digitsAfterZero - 1) + "})?)||(\\.)?");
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
