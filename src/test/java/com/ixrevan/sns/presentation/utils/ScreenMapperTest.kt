/*
 * Checks ScreenMapper.toScreen against a table of fragment instances and the analytics Screen each
 * should map to, under Robolectric so the fragments can be constructed. Several kinds share a
 * screen: the identity, selfie and common previews all give PreviewScreen, and the selfie and
 * document cameras both give CameraScreen. A plain Fragment and null both map to Screen.Other, so
 * a type missing from the table falls back rather than failing.
 */
package com.ixrevan.sns.presentation.utils

import androidx.fragment.app.Fragment
import com.ixrevan.sns.camera.photo.presentation.DocTypeSelectorFragment
import com.ixrevan.sns.camera.photo.presentation.document.DocumentCameraFragment
import com.ixrevan.sns.camera.photo.presentation.selfie.SelfieCameraFragment
import com.ixrevan.sns.camera.video.presentation.VideoCameraFragment
import com.ixrevan.sns.core.presentation.screen.verification.ConfirmationContactFragment
import com.ixrevan.sns.core.presentation.support.SupportFragment
import com.ixrevan.sns.core.widget.autocompletePhone.bottomsheet.SNSCountryPickerDialog
import com.ixrevan.sns.core.widget.autocompletePhone.bottomsheet.SNSPickerDialog
import com.ixrevan.sns.internal.core.analytics.Screen
import com.ixrevan.sns.presentation.consent.ConsentFragment
import com.ixrevan.sns.presentation.dialogs.bottomsheet.AgreementBottomSheet
import com.ixrevan.sns.presentation.screen.intro.IntroFragment
import com.ixrevan.sns.presentation.screen.preview.applicantdata.ApplicantDataPreviewFragment
import com.ixrevan.sns.presentation.screen.preview.photo.common.CommonPreviewFragment
import com.ixrevan.sns.presentation.screen.preview.photo.identity.IdentityPreviewFragment
import com.ixrevan.sns.presentation.screen.preview.photo.mrtd.MrtdPreviewFragment
import com.ixrevan.sns.presentation.screen.preview.selfie.SelfiePreviewFragment
import com.ixrevan.sns.presentation.screen.questionnary.SNSQuestionnaireFragment
import com.ixrevan.sns.presentation.screen.verification.VerificationStatusFragment
import com.ixrevan.sns.prooface.presentation.SNSLiveness3dFaceFragment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScreenMapperTest {

    @Test
    fun mapsEachFragmentTypeToItsScreen() {
        // MrtdPreviewFragment gets its own MrtdScreen instead of PreviewScreen, and
        // ConsentFragment maps to AgreementSelectorScreen, kept apart from the AgreementScreen of
        // the agreement bottom sheet.
        val expected = listOf(
            IntroFragment() to Screen.InstructionsScreen,
            VerificationStatusFragment() to Screen.StatusScreen,
            AgreementBottomSheet() to Screen.AgreementScreen,
            SNSCountryPickerDialog() to Screen.CountriesScreen,
            IdentityPreviewFragment() to Screen.PreviewScreen,
            MrtdPreviewFragment() to Screen.MrtdScreen,
            SelfiePreviewFragment() to Screen.PreviewScreen,
            ApplicantDataPreviewFragment() to Screen.ApplicantDataScreen,
            CommonPreviewFragment() to Screen.PreviewScreen,
            SNSLiveness3dFaceFragment() to Screen.LivenessScreen,
            ConfirmationContactFragment() to Screen.ConfirmationContactScreen,
            SNSQuestionnaireFragment() to Screen.QuestionnaireScreen,
            SupportFragment() to Screen.SupportScreen,
            SNSPickerDialog() to Screen.SystemImagePicker,
            DocTypeSelectorFragment() to Screen.DocTypeSelectorScreen,
            SelfieCameraFragment() to Screen.CameraScreen,
            DocumentCameraFragment() to Screen.CameraScreen,
            VideoCameraFragment() to Screen.VideoScreen,
            ConsentFragment() to Screen.AgreementSelectorScreen,
            Fragment() to Screen.Other,
            null to Screen.Other
        )
        for ((fragment, screen) in expected) {
            // Each assertion is labelled with the fragment's simple class name, so a failure names
            // the mismatched type; the null row is labelled null, and the first mismatch ends the
            // test.
            assertEquals(fragment?.javaClass?.simpleName, screen, ScreenMapper.toScreen(fragment))
        }
    }
}
