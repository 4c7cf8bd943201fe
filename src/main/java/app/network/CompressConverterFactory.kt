package app.network

import com.google.gson.Gson
import okhttp3.ResponseBody
import retrofit2.Converter
import retrofit2.Retrofit
import java.io.InputStreamReader
import java.lang.reflect.Type
import java.util.zip.GZIPInputStream

/**
 * Reads the compressed market catalogue: a GZIP body is unpacked, then the JSON inside is read
 * with Gson into the call's result type. A body without the GZIP header is read as plain JSON.
 */
class CompressConverterFactory private constructor(private val gson: Gson) : Converter.Factory() {

    companion object {
        fun create(): CompressConverterFactory = CompressConverterFactory(Gson())
    }

    override fun responseBodyConverter(type: Type, annotations: Array<out Annotation>, retrofit: Retrofit): Converter<ResponseBody, *> {
        return Converter<ResponseBody, Any> { body ->
            body.use {
                val stream = it.byteStream().buffered()
                stream.mark(2)
                val gzip = stream.read() == 0x1f && stream.read() == 0x8b
                stream.reset()
                InputStreamReader(if (gzip) GZIPInputStream(stream) else stream, Charsets.UTF_8).use { reader ->
                    gson.fromJson<Any>(reader, type)
                }
            }
        }
    }
}
