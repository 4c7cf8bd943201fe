/*
 * Maps a fragment to an analytics Screen value by testing its runtime class against a fixed,
 * ordered list of fragment types. The first instanceof match wins, so a subclass of an
 * earlier-listed type gets that earlier value. Several types share one value: three preview
 * fragments map to PreviewScreen and two camera fragments map to CameraScreen. Anything unmatched,
 * including null, yields Screen.Other.
 */
package com.ixrevan.sns.presentation.utils;

import androidx.fragment.app.Fragment;

import com.ixrevan.sns.camera.photo.presentation.DocTypeSelectorFragment;
import com.ixrevan.sns.camera.photo.presentation.document.DocumentCameraFragment;
import com.ixrevan.sns.camera.photo.presentation.selfie.SelfieCameraFragment;
import com.ixrevan.sns.camera.video.presentation.VideoCameraFragment;
import com.ixrevan.sns.core.presentation.screen.verification.ConfirmationContactFragment;
import com.ixrevan.sns.core.presentation.support.SupportFragment;
import com.ixrevan.sns.core.widget.autocompletePhone.bottomsheet.SNSCountryPickerDialog;
import com.ixrevan.sns.core.widget.autocompletePhone.bottomsheet.SNSPickerDialog;
import com.ixrevan.sns.internal.core.analytics.Screen;
import com.ixrevan.sns.presentation.consent.ConsentFragment;
import com.ixrevan.sns.presentation.dialogs.bottomsheet.AgreementBottomSheet;
import com.ixrevan.sns.presentation.screen.intro.IntroFragment;
import com.ixrevan.sns.presentation.screen.preview.applicantdata.ApplicantDataPreviewFragment;
import com.ixrevan.sns.presentation.screen.preview.photo.common.CommonPreviewFragment;
import com.ixrevan.sns.presentation.screen.preview.photo.identity.IdentityPreviewFragment;
import com.ixrevan.sns.presentation.screen.preview.photo.mrtd.MrtdPreviewFragment;
import com.ixrevan.sns.presentation.screen.preview.selfie.SelfiePreviewFragment;
import com.ixrevan.sns.presentation.screen.questionnary.SNSQuestionnaireFragment;
import com.ixrevan.sns.presentation.screen.verification.VerificationStatusFragment;
import com.ixrevan.sns.prooface.presentation.SNSLiveness3dFaceFragment;

public final class ScreenMapper {

    public static final Screen toScreen(Fragment fragment) {
        if (fragment instanceof IntroFragment) {
            return Screen.InstructionsScreen;
        }
        if (fragment instanceof VerificationStatusFragment) {
            return Screen.StatusScreen;
        }
        if (fragment instanceof AgreementBottomSheet) {
            return Screen.AgreementScreen;
        }
        if (fragment instanceof SNSCountryPickerDialog) {
            return Screen.CountriesScreen;
        }
        // Order matters wherever these types overlap: moving the CommonPreviewFragment check above
        // a subclass's own check would change that subclass's result to PreviewScreen.
        if (fragment instanceof IdentityPreviewFragment) {
            return Screen.PreviewScreen;
        }
        if (fragment instanceof MrtdPreviewFragment) {
            return Screen.MrtdScreen;
        }
        if (fragment instanceof SelfiePreviewFragment) {
            return Screen.PreviewScreen;
        }
        if (fragment instanceof ApplicantDataPreviewFragment) {
            return Screen.ApplicantDataScreen;
        }
        if (fragment instanceof CommonPreviewFragment) {
            return Screen.PreviewScreen;
        }
        if (fragment instanceof SNSLiveness3dFaceFragment) {
            return Screen.LivenessScreen;
        }
        if (fragment instanceof ConfirmationContactFragment) {
            return Screen.ConfirmationContactScreen;
        }
        if (fragment instanceof SNSQuestionnaireFragment) {
            return Screen.QuestionnaireScreen;
        }
        if (fragment instanceof SupportFragment) {
            return Screen.SupportScreen;
        }
        // This is tested after SNSCountryPickerDialog, so a country picker that is also an
        // SNSPickerDialog still maps to CountriesScreen.
        if (fragment instanceof SNSPickerDialog) {
            return Screen.SystemImagePicker;
        }
        if (fragment instanceof DocTypeSelectorFragment) {
            return Screen.DocTypeSelectorScreen;
        }
        // Selfie and document camera fragments both report CameraScreen, while VideoCameraFragment
        // has its own VideoScreen value.
        if (fragment instanceof SelfieCameraFragment) {
            return Screen.CameraScreen;
        }
        if (fragment instanceof DocumentCameraFragment) {
            return Screen.CameraScreen;
        }
        if (fragment instanceof VideoCameraFragment) {
            return Screen.VideoScreen;
        }
        // New fragment types must be checked above this line, because anything reaching it gets
        // Screen.Other unless it is a ConsentFragment.
        return fragment instanceof ConsentFragment ? Screen.AgreementSelectorScreen : Screen.Other;
    }
}
