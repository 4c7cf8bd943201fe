package json

import retrofit2.Converter

/**
 * The SDK's JSON codecs and the matching Retrofit converter.
 */
interface BeaconStorage {
    fun <T> adapter(type: Class<T>): JsonCodec<T>
    val converterFactory: Converter.Factory
}
