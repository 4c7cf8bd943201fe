package com.ixrevan.sns.presentation.consent

import androidx.fragment.app.Fragment

/** The SDK screen for the agreement selector; ScreenMapper reports it to analytics. */
class ConsentFragment : Fragment()
