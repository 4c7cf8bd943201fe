package com.ixrevan.sns.core.presentation.support

import androidx.fragment.app.Fragment

/** The SDK screen for the support screen; ScreenMapper reports it to analytics. */
class SupportFragment : Fragment()
