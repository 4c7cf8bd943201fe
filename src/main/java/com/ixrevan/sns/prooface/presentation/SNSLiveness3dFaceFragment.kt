package com.ixrevan.sns.prooface.presentation

import androidx.fragment.app.Fragment

/** The SDK screen for the liveness check; ScreenMapper reports it to analytics. */
class SNSLiveness3dFaceFragment : Fragment()
