package com.ixrevan.sns.presentation.screen.intro

import androidx.fragment.app.Fragment

/** The SDK screen for the instructions screen; ScreenMapper reports it to analytics. */
class IntroFragment : Fragment()
