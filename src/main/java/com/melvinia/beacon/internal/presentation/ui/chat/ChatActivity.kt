package com.melvinia.beacon.internal.presentation.ui.chat

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/** The live chat with the support team. */
class ChatActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    companion object {
        private const val EXTRA_HAS_BACK_STACK = "com.melvinia.beacon.ui.EXTRA_HAS_BACK_STACK"

        @JvmStatic
        @JvmOverloads
        fun createIntent(context: Context, hasBackStack: Boolean = true): Intent =
            Intent(context, ChatActivity::class.java).putExtra(EXTRA_HAS_BACK_STACK, hasBackStack)
    }
}
