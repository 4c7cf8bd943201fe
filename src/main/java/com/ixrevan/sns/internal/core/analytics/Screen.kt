/*
 * Names the screens that analytics can report, one constant each, with Other as the last of
 * seventeen. Reordering the constants changes their ordinals, and renaming one changes its name().
 */
package com.ixrevan.sns.internal.core.analytics

/** The SDK's screens as analytics reports them. */
enum class Screen {
    InstructionsScreen,
    StatusScreen,
    AgreementScreen,
    CountriesScreen,
    PreviewScreen,
    MrtdScreen,
    ApplicantDataScreen,
    LivenessScreen,
    ConfirmationContactScreen,
    QuestionnaireScreen,
    SupportScreen,
    SystemImagePicker,
    DocTypeSelectorScreen,
    CameraScreen,
    VideoScreen,
    AgreementSelectorScreen,
    Other
}
