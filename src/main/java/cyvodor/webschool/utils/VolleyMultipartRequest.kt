/*
 * Builds a multipart/form-data body for Volley: getBody writes a text part per getParams field,
 * then a file part per byteData entry, each opened by the boundary, and ends with the boundary
 * plus two dashes. Subclasses supply the fields and files, and the raw NetworkResponse reaches the
 * listener unparsed.
 */
package cyvodor.webschool.utils

import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser

import java.io.ByteArrayOutputStream

/**
 * A multipart/form-data request: the getParams() fields, then the byteData files.
 */
abstract class VolleyMultipartRequest(
    method: Int, url: String,
    private val listener: Response.Listener<NetworkResponse>,
    errorListener: Response.ErrorListener
) : Request<NetworkResponse>(method, url, errorListener) {

    /**
     * Taken once per instance, so the Content-Type header and the body name the same boundary.
     */
    private val boundary = "webschool" + System.currentTimeMillis()

    class DataPart(val fileName: String?, val content: ByteArray)

    open val byteData: MutableMap<String, DataPart>? get() = null

    override fun getBodyContentType() = "multipart/form-data; boundary=$boundary"

    override fun getBody(): ByteArray {
        val out = ByteArrayOutputStream()
        // Values are written as text; Kotlin's toByteArray encodes them as UTF-8.
        params?.forEach { (name, value) ->
            out.write("--$boundary\r\nContent-Disposition: form-data; name=\"$name\"\r\n\r\n$value\r\n".toByteArray())
        }
        byteData?.forEach { (name, part) ->
            out.write(("--$boundary\r\nContent-Disposition: form-data; name=\"$name\"; filename=\"${part.fileName}\"\r\n" +
                    "Content-Type: application/octet-stream\r\n\r\n").toByteArray())
            out.write(part.content)
            out.write("\r\n".toByteArray())
        }
        out.write("--$boundary--\r\n".toByteArray())
        return out.toByteArray()
    }

    /**
     * Cache headers are read from the reply, but the body is passed on untouched.
     */
    override fun parseNetworkResponse(response: NetworkResponse): Response<NetworkResponse> =
        Response.success(response, HttpHeaderParser.parseCacheHeaders(response))

    override fun deliverResponse(response: NetworkResponse) {
        listener.onResponse(response)
    }
}
