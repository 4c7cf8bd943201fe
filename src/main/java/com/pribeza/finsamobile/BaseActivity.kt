package com.pribeza.finsamobile

import androidx.appcompat.app.AppCompatActivity

/** The app's activity base (an AppCompat activity, with its fragment manager and action bar). */
open class BaseActivity : AppCompatActivity()
