/*
 * Renders one of several error screens from a single call to setErrorType. That method maps an
 * ErrorType to a title, description, illustration and optional ErrorAction, then pushes them into
 * the inflated binding. The fixed cases take their localized text from the injected
 * LocalizedStrings, while the others take their text from the ErrorType itself. The title view is
 * hidden when blank, the description is shown on every call, and the retry button appears only
 * when an action is given. setErrorType returns the view itself so calls can be chained.
 */
package com.melvinia.beacon.internal.presentation.common.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import com.melvinia.beacon.ui.R
import databinding.ErrorViewBinding
import di.BeaconKoinComponent
import beacon.ui.helpers.hide
import beacon.ui.helpers.setVisible
import beacon.ui.helpers.show
import org.koin.core.component.inject
import app.beacon.ui.LocalizedStrings
import utils.layoutInflater

internal class ErrorView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr), BeaconKoinComponent {

    private val binding = ErrorViewBinding.inflate(layoutInflater, this, true)
    private val stringResolver: LocalizedStrings by inject()

    /**
     * Each call overwrites every view, so the same instance can switch between error types.
     */
    internal fun setErrorType(errorType: ErrorType) = apply {
        var title = ""
        var description = ""
        var errorAction: ErrorAction? = null
        // Default illustration, kept by BeaconViewStateError and GeneralError, which set none of
        // their own.
        var illustration = R.drawable.hs_beacon_error_blocks

        when (errorType) {
            is ErrorType.MisconfigurationError -> {
                title = stringResolver.errorConfigTitle()
                description = stringResolver.errorConfig()
                illustration = R.drawable.hs_beacon_ic_config_error
            }
            is ErrorType.NoResults -> {
                title = errorType.title
                description = errorType.description
                illustration = R.drawable.hs_beacon_ic_search_empty
                errorAction = errorType.errorAction
            }
            is ErrorType.ArticleDetailError -> {
                title = stringResolver.articleErrorTitle()
                description = errorType.description
                illustration = R.drawable.hs_beacon_ic_article_error
                errorAction = errorType.errorAction
            }
            is ErrorType.BeaconViewStateError -> {
                // No title is set here, so the title view ends up hidden; the text is derived from
                // the throwable.
                description = stringResolver.errorMessageFor(errorType.throwable)
                errorAction = errorType.errorAction
            }
            is ErrorType.GeneralError -> {
                // A null title becomes empty, which hides the title view below.
                title = errorType.title ?: ""
                description = errorType.description
                errorAction = errorType.errorAction
            }
        }

        binding.titleView.apply {
            text = title
            // Hidden for empty or whitespace-only titles, as with BeaconViewStateError, which
            // never fills one.
            setVisible(title.isNotBlank())
        }

        binding.descriptionView.apply {
            text = description
            show()
        }

        binding.illustrationView.setImageResource(illustration)

        // Without an action the button is hidden, so a view reused for a new error type drops any
        // earlier button.
        errorAction?.let { action ->
            binding.retryButton.apply {
                // Falls back to the default retry label when no button text is given
                text = action.buttonText.takeUnless { it.isNullOrEmpty() }
                    ?: stringResolver.errorRetryButton()

                // setOnClickListener replaces the previous listener, so only the latest action
                // fires.
                setOnClickListener {
                    action.onButtonClick()
                }
                show()
            }
        } ?: binding.retryButton.hide()
    }

    /**
     * Each subtype decides how setErrorType fills the view; an errorAction left at its null
     * default means no retry button.
     */
    sealed class ErrorType {
        object MisconfigurationError : ErrorType()
        data class ArticleDetailError(
            val description: String,
            val errorAction: ErrorAction? = null
        ) : ErrorType()

        data class NoResults(
            val title: String,
            val description: String,
            val errorAction: ErrorAction? = null
        ) : ErrorType()

        data class BeaconViewStateError(
            val throwable: Throwable,
            val errorAction: ErrorAction? = null
        ) : ErrorType()

        data class GeneralError(
            val title: String? = null,
            val description: String,
            val errorAction: ErrorAction? = null
        ) : ErrorType()
    }

    /**
     * onButtonClick runs on every tap of the retry button.
     */
    data class ErrorAction(
        val buttonText: String? = null,
        val onButtonClick: () -> Unit
    )
}
