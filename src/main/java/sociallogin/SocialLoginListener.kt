package sociallogin

/**
 * Told which social sign-in provider (its connection key) the user picked.
 */
fun interface SocialLoginListener {
    fun onSocialLogin(connection: String)
}
