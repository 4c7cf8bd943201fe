package com.ixrevan.sns.presentation.screen.preview.applicantdata

import androidx.fragment.app.Fragment

/** The SDK screen for the applicant data preview; ScreenMapper reports it to analytics. */
class ApplicantDataPreviewFragment : Fragment()
