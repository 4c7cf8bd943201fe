package com.ixrevan.sns.core.widget.autocompletePhone.bottomsheet

import androidx.fragment.app.DialogFragment

/** The SDK screen for the country picker; ScreenMapper reports it to analytics. */
class SNSCountryPickerDialog : DialogFragment()

/** The SDK screen for the system image picker; ScreenMapper reports it to analytics. */
class SNSPickerDialog : DialogFragment()
