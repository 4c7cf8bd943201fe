package com.pribeza.finsamobile.util

/** Lower-case hex digits of the bytes, two per byte (the request signatures of the identity check). */
fun bytesToHex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }
