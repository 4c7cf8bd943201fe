package com.ixrevan.sns.presentation.screen.questionnary

import androidx.fragment.app.Fragment

/** The SDK screen for the questionnaire; ScreenMapper reports it to analytics. */
class SNSQuestionnaireFragment : Fragment()
