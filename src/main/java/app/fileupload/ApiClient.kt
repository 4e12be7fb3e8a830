/*
 * Sends HTTP requests through OkHttp and turns the server's plain "key=value" replies into JSON
 * strings. String requests go out either queued, with the reply handed to StringResponseCallback,
 * or blocking, with the parsed reply returned. Every request builds its own client with a 10 s
 * connect and 60 s read timeout. File transfers run through the shared ApiHelper in parser: each
 * attempt fetches a fresh nonce, adds it and its FileApi.md5Hash to the form data, then posts. A
 * status of 106, 109 or 110, an unparsable reply or an empty nonce leads to a 500 ms pause and
 * another attempt, and a call whose retry count exceeds 5 reports an error instead.
 */
package app.fileupload

import android.content.Context
import android.text.TextUtils
import android.webkit.MimeTypeMap
import com.elvalio.api.fileApi.FormDataType
import java.io.File
import java.io.IOException
import java.net.MalformedURLException
import java.net.URLEncoder
import java.nio.charset.Charset
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.ResponseBody
import okhttp3.internal.connection.RealCall
import okio.buffer
import okio.sink
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import timber.log.Timber

/**
 * All state and entry points live in the companion object; an ApiClient instance carries no
 * members of its own.
 */
class ApiClient {
    companion object {

        private val concurrentMap = ConcurrentHashMap<String, Any>()
        private val utf8Charset = Charset.forName("UTF-8")
        /**
         * Media type used when sendStringRequest posts a non-empty rawBody.
         */
        val jsonType = "application/json".toMediaType()
        val textType = "text/pain".toMediaType()
        /**
         * Shared ApiHelper: the callbacks use it to parse replies, and UploadResponseCallback also
         * uses it to start another upload attempt.
         */
        @JvmField
        val parser = ApiHelper()

        private var instance: ApiClient? = null
        /**
         * When true, the synchronous request also logs the raw reply and the reply after parsing.
         */
        var debugLogging: Boolean = false

        /**
         * Must be assigned before any request. Each request passes it to
         * IonHelper.ensureInitialized inside a try that catches every Exception, so an unset
         * context only prints a stack trace and the request still goes ahead.
         */
        lateinit var context: Context

        /**
         * Double-checked locking: the outer test skips the lock once the instance exists. The
         * inner test, made while holding the lock, stops two threads that both saw null from each
         * creating an instance.
         */
        @JvmStatic
        fun getInstance(): ApiClient {
            if (instance == null) {
                synchronized(ApiClient::class.java) {
                    if (instance == null) {
                        instance = ApiClient()
                    }
                }
            }
            return instance!!
        }

        /**
         * Queues the request and returns at once, and the outcome arrives on the callback from an
         * OkHttp thread. Form data goes into the URL or into a form body depending on
         * formDataType, and requestQueryParams become headers. A non-empty rawBody is posted as
         * JSON in place of the form body, and with no body at all the request stays a GET. A
         * malformed URL throws from toHttpUrl to the caller rather than reaching the callback.
         */
        @JvmStatic
         fun sendStringRequest(
            actualUrl: String,
            requestQueryParams: Map<String, String>?,
            formData: Map<String, String>?,
            rawBody: String?,
            isEncrypted: Boolean,
            formDataType: FormDataType?,
            callback: UploadCallback
        ) {

            var actualFormDataType = formDataType

            // A null type means the data is sent as a form body.
            if (actualFormDataType == null) actualFormDataType = FormDataType.BODY_FORM_DATA

            var url: String = actualUrl
            if (formData != null && actualFormDataType == FormDataType.URL_PARAM) {
                var configQueryParamToUseQuestion = true
                for (queryParam in formData.keys) {
                    if (configQueryParamToUseQuestion) {
                        url = "$url?$queryParam=${URLEncoder.encode(formData[queryParam].toString(), "UTF-8")}"
                        configQueryParamToUseQuestion = false
                        continue
                    }
                    url = "$url&$queryParam=${URLEncoder.encode(formData[queryParam].toString(), "UTF-8")}"
                }
            }
            Timber.tag("OKHttpRequest").i("makeStringRequest url : %s", url)

            try {
                IonHelper.ensureInitialized(context)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // A new client is built for every request: it allows 10 s to connect and 60 s between
            // reads.
            val clientBuilder = OkHttpClient().newBuilder()
            clientBuilder.connectTimeout(10, TimeUnit.SECONDS)
            clientBuilder.readTimeout(60, TimeUnit.SECONDS)
            val client = clientBuilder.build()

            var formBody: FormBody.Builder? = null
            // Keys whose value is null are skipped by the continue.
            if (formData != null && actualFormDataType == FormDataType.BODY_FORM_DATA) {
                val builder = FormBody.Builder(utf8Charset)
                for (key in formData.keys) {
                    Timber.tag("OKHttpRequest").i("makeStringRequest param : formbody : $key  =   ${formData[key]}")
                    builder.add(key, formData[key] ?: continue)
                }
                formBody = builder
            }

            val builder = Request.Builder()
            builder.url(url.toHttpUrl())

            // Process Request Headers
            requestQueryParams?.let { headers ->
                for (key in headers.keys) {
                    // requestQueryParams are sent as HTTP headers, not as query parameters; keys
                    // with a null value are skipped.
                    Timber.tag("OKHttpRequest").i("makeStringRequest param : header : $key = ${headers[key]}")
                    builder.addHeader(key, headers[key] ?: continue)
                }
            }

            // rawBody takes precedence: when it is non-empty, a form body that was built is not
            // sent.
            if (!TextUtils.isEmpty(rawBody)) {
                builder.post(rawBody!!.toRequestBody(jsonType))
            }
            else if ( formBody != null)
            {
                builder.post(formBody.build())
            }

            // The call is queued on the client's dispatcher, and StringResponseCallback receives
            // the result.
            RealCall(client, builder.build(), false)
                .enqueue(StringResponseCallback(callback, isEncrypted)
                )

        }

        /**
         * Blocks the calling thread until the reply has been read, so on Android it cannot run on
         * the main thread. It always posts a form body, even an empty one, and returns the reply
         * after parseResponse. An IOException from execute and a JSONException from parsing both
         * reach the caller, and a reply without a body yields the empty string.
         */
        @JvmStatic
        fun sendSynchronousStringRequest(
            url: String,
            requestQueryParams: Map<String, String>?,
            formData: Map<String, String>
        ): String {
            Timber.tag("OKHttpRequest").i("makeSynchronizedStringRequest String req url : $url")

            try {
                IonHelper.ensureInitialized(context)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            Timber.tag("OKHttpRequest").i("makeStringRequest url : %s", url)

            try {
                IonHelper.ensureInitialized(context)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            val clientBuilder = OkHttpClient().newBuilder()
            clientBuilder.connectTimeout(10, TimeUnit.SECONDS)
            clientBuilder.readTimeout(60, TimeUnit.SECONDS)
            val client = clientBuilder.build()

            val builder = Request.Builder()
            builder.url(url.toHttpUrl())

            val formBodyBuilder = FormBody.Builder(utf8Charset)

            for (key in formData.keys) {
                Timber.tag("OKHttpRequest").i("makeStringRequest param : formbody : $key  =   " + formData[key])
                formBodyBuilder.add(key, formData[key] ?: continue)
            }

            val body = formBodyBuilder.build()
            builder.post(body)

            if (requestQueryParams != null) {
                for (key in requestQueryParams.keys) {
                    Timber.tag("OKHttpRequest").i("makeStringRequest param : $key = ${requestQueryParams[key]}")
                    builder.addHeader(key, requestQueryParams[key] ?: continue)
                }
            }

            // use closes the response on every path, including the early return below.
            val response = RealCall(client, builder.build(), false).execute()
            response.use {
                val responseBody = it.body
                    ?: return ""
                var result = responseBody.string()
                if (debugLogging)
                Timber.tag("OKHttpRequest").i("makeSynchronizedStringRequest: response: $result")
                // A reply with no key=value entry throws JSONException here.
                result = parser.parseResponse(result)
                if (debugLogging)
                Timber.tag("OKHttpRequest").i("makeSynchronizedStringRequest: after json conversion: $result")

                return result
            }
        }
    }

    /** Hands the reply to the callback as JSON, or as it came when it is not "key=value" text. */
    class StringResponseCallback(private val callback: UploadCallback, private val isEncrypted: Boolean) : Callback {

        /**
         * Transport failures such as timeouts pass the IOException straight to the callback.
         */
        override fun onFailure(call: Call, e: IOException) {
            callback.onError(e)
        }

        /**
         * The body is read in full and the response closed before parsing, and a missing body
         * becomes the empty string. isEncrypted only changes the log line. When parsing fails, the
         * raw body goes to onSuccess, so onSuccess may receive either a JSON object string or the
         * text unchanged.
         */
        override fun onResponse(call: Call, response: Response) {
            val body = response.use { it.body?.string() ?: "" }
            Timber.tag("OKHttpRequest").i("onResponse (encrypted %s): %s", isEncrypted, body)
            val result = try {
                parser.parseResponse(body)
            } catch (e: JSONException) {
                body
            }
            callback.onSuccess(result)
        }
    }

    /**
     * Parses key=value replies and carries out file downloads and uploads; the one shared instance
     * lives in parser.
     */
    class ApiHelper {

        /** The JSON object inside a reply that carries other text around it. */
        fun extractJson(resp: String): String {
            val start = resp.indexOf('{')
            val end = resp.lastIndexOf('}')
            // The span runs from the first '{' to the last '}', so x{"a":{}}y gives {"a":{}}. A
            // reply with no '{', or with its only '}' before the '{', throws JSONException.
            if (start < 0 || end < start) throw JSONException("No JSON object in response")
            return resp.substring(start, end + 1)
        }

        // Turns "key=value" entries separated by commas, new lines or <br> into a JSON object;
        // repeated keys are collected into a JSON array
        fun parseResponse(resp: String): String {
            // Example: "status=1\nid=a<br>id=b" becomes status=1,id=a,id=b and then
            // {"status":"1","id":["a","b"]}. Values are stored as strings, and callers read
            // numbers with getInt, which converts numeric text.
            val source = resp.trim { it <= ' ' }
                .replace("\n", ",")
                .replace("<br>", ",")
                .replace("<br/>", ",")

            // A value that itself contains a comma is split here into two entries.
            val sourceArr = source.split(",".toRegex()).toTypedArray()
            val merged = JSONObject()
            val multiObjCount = HashMap<String, Int>()

            for (t in sourceArr) {
                val aItem = t.trim { it <= ' ' }
                if (aItem == "") continue
                // The limit of 2 keeps any further '=' inside the value, so a=b=c gives key a and
                // value b=c. Entries without '=' are dropped.
                val defWithVal = aItem.split("=".toRegex(), 2).toTypedArray() // split def and val
                if (defWithVal.size != 2) continue

                val def = defWithVal[0].trim { it <= ' ' }
                val `val` = defWithVal[1].trim { it <= ' ' }
                // multiObjCount holds how often a key has been seen. On the first sighting the
                // value is stored as a string. On the second, the old and new values are wrapped
                // in an array, and from the third on the value is appended to that array.
                if (multiObjCount[def] == null) {
                    merged.put(def, `val`)
                    multiObjCount[def] = 1
                    continue
                } else if (multiObjCount[def] == 1) {
                    val oldVal = merged.getString(def)
                    val valArr = JSONArray()
                    valArr.put(oldVal)
                    valArr.put(`val`)
                    merged.put(def, valArr)
                } else {
                    val valArr = merged.getJSONArray(def)
                    valArr.put(`val`)
                    merged.put(def, valArr)
                }
                multiObjCount[def] = multiObjCount[def]!! + 1
            }

            // Non-blank input in which no entry had '=' is rejected. A plain JSON reply such as
            // {"status":106} therefore throws, because it holds no '='. Blank input returns {}.
            if (source.isNotEmpty() && merged.length() == 0)
                throw JSONException("Invalid message format")
            return merged.toString()
        }

        /**
         * make file download request
         * @param retry retry count
         */
        fun downloadFile(requestParams: UploadRequest, retry: Int) {
            try {
                IonHelper.ensureInitialized(context)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // Runs on the caller's thread: the nonce is returned directly, the request uses
            // execute, and retries call this method again after a 500 ms sleep, so one call can
            // block across several attempts. All outcomes arrive through requestParams.callback.
            val url = requestParams.url
            val requestQueryParams = requestParams.headers
            val formData = requestParams.formData
            val downloadFile = requestParams.downloadFile
            val callback = requestParams.callback


            // A call whose retry exceeds 5 reports an error without sending anything; starting
            // from 0, this allows six attempts.
            if (retry > 5) {
                callback.onError(Exception("Maximum retry count exceeded for this file = $retry"))
                return
            }
            try {

                // A new nonce is fetched for each attempt, so a retry does not reuse the previous
                // one.
                var nonce = NonceFetcher.fetchNonce(url, requestQueryParams, FileApi.buildNonceRequest())
                if (TextUtils.isEmpty(nonce)) {
                    Timber.tag("OKHttpRequest").e("Download nonce is empty.. retrying :")
                    try {
                        Thread.sleep(500)
                    } catch (ignored: Exception) {
                    }

                    downloadFile(requestParams, retry + 1)
                    return
                }

                // The form data map itself is changed, and each retry overwrites these two entries
                // with the new nonce and its hash.
                formData?.put("password", FileApi.md5Hash(nonce))
                formData?.put("nonce", nonce)

                val builder = FormBody.Builder(utf8Charset)
                if (formData != null) {
                    for (key in formData.keys) {
                        Timber.tag("OKHttpRequest").i("makeSynchronizedFileDownloadRequest: formData: key: %s, value: %s", key, if (key == "password") "****" else formData[key])
                        var value: String? = ""
                        // Only the filename entry is rewritten. The first '/' at or after index 6
                        // is found and the text after it is kept: for /data/files/a.txt that '/'
                        // is at index 11, so a.txt is sent. If there is no such '/', indexOf gives
                        // -1 and substring(0) keeps the whole name; a '/' in the last two
                        // characters also leaves it unchanged.
                        if (key == "filename") {
                            value = formData[key]
                            if (value != null && value.contains("/")) {
                                val firstIdx = value.indexOf("/", 6)
                                if (firstIdx < value.length - 2) {
                                    value = value.substring(firstIdx + 1)
                                }
                                Timber.tag("OKHttpRequest").e("makeSynchronizedFileDownloadRequest: Edited file name and set: %s from %s", value, formData[key])
                            }
                            formData.put("filename", value)
                        }
                        // Reached only for a null value: a non-null rewritten filename is still
                        // added, and other null keys are skipped.
                        if (formData[key] == null) {
                            if (key == "filename" && value != null)
                                builder.add(key, value)
                            continue
                        }
                        builder.add(key, formData[key]?: continue)
                    }
                }
                Timber.tag("OKHttpRequest").i("makeSynchronizedFileDownloadRequest: file download parameters: %s", builder.build())
                val requestBuilder = Request.Builder()
                // Request.Builder.url throws IllegalArgumentException for a malformed string, and
                // the final catch passes that to onError.
                requestBuilder.url(url)

                if (requestQueryParams != null) {
                    for (key in requestQueryParams.keys) {
                        Timber.tag("OKHttpRequest").i("makeStringRequest param : $key = ${requestQueryParams[key]}")
                        requestBuilder.addHeader(key, requestQueryParams[key] ?: continue)
                    }
                }

                requestBuilder.post(builder.build())
                val clientBuilder = OkHttpClient().newBuilder()
                clientBuilder.connectTimeout(10, TimeUnit.SECONDS)
                clientBuilder.readTimeout(60, TimeUnit.SECONDS)
                val client = clientBuilder.build()

                var response: Response? = null
                // A transport failure ends the download without a retry.
                try {
                    response = RealCall(client, requestBuilder.build(), false).execute()
                } catch (e: IOException) {
                    callback.onError(Exception("Invalid file downloaded"))
                    return
                }

                try {
                    response?.use { res ->
                        val responseBody = res.body ?: return
                        val contentLength = responseBody.contentLength()
                        val contentType = responseBody.contentType().toString()
                        Timber.tag("OKHttpRequest").i("makeSynchronizedFileDownloadRequest: contentLength: %s, contentType: %s", contentLength, contentType)
                        // A text/html or application/json reply is treated as a server status
                        // message, not as file content, whatever its HTTP code. A missing content
                        // type becomes the text null and matches neither.
                        if (contentType.trim { it <= ' ' }.contains("text/html") || contentType.trim { it <= ' ' }.contains("application/json")) { // may be we have error
                            val responseData = responseBody.string()
                            Timber.tag("OKHttpRequest").i("Download Response :$responseData")
                            // A reply that does not parse, or that lacks a numeric status, throws
                            // JSONException. That exception passes the inner IOException catch and
                            // reaches the outer JSONException handler, which makes another
                            // attempt.
                            val parsedResponse = parseResponse(responseData)
                            val json = JSONObject(parsedResponse)

                            val errorStatus = json.getInt("status")
                            // Only these three codes are retried; any other status ends with
                            // onError.
                            if (errorStatus == 106 || errorStatus == 109 || errorStatus == 110) {
                                try {
                                    Thread.sleep(500)
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                                // The retry runs inside response.use, so this response stays open
                                // until the nested attempt returns.
                                downloadFile(requestParams, retry + 1)
                            } else {
                                callback.onError(Exception("Unknown exception with status code = $errorStatus"))
                            }
                        }
                        else if (!res.isSuccessful) {
                            callback.onError(Exception("Download failed with HTTP status = ${res.code}"))
                        }
                        else {
                            try {
                                // Success is reported with the absolute path of the written file.
                                val writtenPath: String? = writeToFile(downloadFile, responseBody, callback)

                                callback.onSuccess(writtenPath)
                                Timber.tag("OKHttpRequest").i("File saved to : %s", writtenPath)
                            } catch (e: Exception) {
                                e.printStackTrace()
                                callback.onError(Exception("Invalid file downloaded"))
                            }
                        }
                    }
                } catch (e: IOException) {
                    // Reading the body failed partway through.
                    callback.onError(Exception("Invalid file downloaded"))
                }
            } catch (e: JSONException) {

                // A status reply that could not be parsed is retried, subject to the same limit as
                // the other retries.
                Timber.tag("OKHttpRequest").e(e, "Download JSONException :")
                try {
                    Thread.sleep(500)
                } catch (ignored: Exception) {
                }

                downloadFile(requestParams, retry + 1)
            } catch (e: Exception) {
                // Any other exception ends the download, including a malformed URL or anything
                // thrown while fetching the nonce.
                Timber.tag("OKHttpRequest").e(e, "Download Exception :")
                callback.onError(e)
            }

        }

        /**
         * make file upload request
         * @param retry retry count
         */
        fun uploadFile(requestParams: UploadRequest, retry: Int) {

            try {
                IonHelper.ensureInitialized(context)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            Timber.tag("OKHttpRequest").d(requestParams.toString())
            // Only the nonce fetch and building the body run on the caller's thread. The post is
            // queued, and UploadResponseCallback then either reports the result or calls
            // uploadFile again from an OkHttp thread.
            val url = requestParams.url
            val requestQueryParams = requestParams.headers
            val formData = requestParams.formData
            val uploadFiles = requestParams.uploadFiles
            val callback = requestParams.callback


            // Same limit as downloadFile: a retry above 5 ends with onError and sends nothing.
            if (retry > 5) {
                callback.onError(Exception("Maximum retry count exceeded for this file = $retry"))
                return
            }
            try {
                var nonce = NonceFetcher.fetchNonce(url, requestQueryParams, FileApi.buildNonceRequest())
                if (TextUtils.isEmpty(nonce)) {
                    Timber.tag("OKHttpRequest").e("Upload nonce is empty.. retrying :")
                    try {
                        Thread.sleep(500)
                    } catch (ignored: Exception) {
                    }

                    uploadFile(requestParams, retry + 1)
                    return
                }

                // Without form data, no nonce or password is sent, although the nonce is still
                // fetched and checked.
                if (formData != null) {
                    formData.put("password", FileApi.md5Hash(nonce))
                    formData.put("nonce", nonce)

                    Timber.tag("OKHttpRequest").i("makeSynchronizedFileUploadRequest: \n$requestParams")
                }

                // A random boundary separates the multipart sections of this request.
                val boundary = UUID.randomUUID().toString()
                val multipartBuilder = MultipartBody.Builder(boundary)
                multipartBuilder.setType(MultipartBody.FORM)

                if (formData != null) {
                    for (key in formData.keys) {
                        Timber.tag("OKHttpRequest").i("makeStringRequest multipartFormData : $key = ${if (key == "password") "****" else formData[key]}")
                        val field = formData[key] ?: continue
                        // Each text field becomes a part with no file name.
                        val rb = field.toRequestBody()
                        val fPart = MultipartBody.Part.createFormData(key, null, rb)
                        multipartBuilder.addPart(fPart)
                    }
                }

                if (uploadFiles != null) {
                    for ((key, value) in uploadFiles) {
                        var filePath = ""


                        // The extension is read from the file: URL of the path, so a.jpg gives jpg
                        // and then image/jpeg. An unknown extension yields null, which the check
                        // below replaces with application/octet-stream.
                        var mimeType = try {
                            filePath = value.toURI().toURL().toString()
                            val extension = MimeTypeMap.getFileExtensionFromUrl(filePath)
                            MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
                        } catch (e: MalformedURLException) {
                            e.printStackTrace()
                            "application/octet-stream"
                        } catch (e: NullPointerException) {
                            e.printStackTrace()
                            "application/octet-stream"
                        }
                        if (TextUtils.isEmpty(mimeType))
                            mimeType = "application/octet-stream"

                        val fileName = value.name
                        // The part is sent under key with the file's own name. Its body is a
                        // ProgressRequestBody built from the file, the MIME type and the callback
                        // wrapped in ProgressListenerAdapter.
                        val requestBody: RequestBody = ProgressRequestBody(value, mimeType, ProgressListenerAdapter(callback))
                        val filePart = MultipartBody.Part.createFormData(key, fileName, requestBody)
                        multipartBuilder.addPart(filePart)
                    }
                }
                val clientBuilder = OkHttpClient().newBuilder()
                clientBuilder.connectTimeout(10, TimeUnit.SECONDS)
                clientBuilder.readTimeout(60, TimeUnit.SECONDS)
                val client = clientBuilder.build()
                val requestBuilder = Request.Builder()
                requestBuilder.url(url)

                if (requestQueryParams != null) {
                    for (key in requestQueryParams.keys) {
                        Timber.tag("OKHttpRequest").i("makeStringRequest header : $key = ${requestQueryParams[key]}")
                        requestBuilder.addHeader(key, requestQueryParams[key] ?: continue)
                    }
                }

                requestBuilder.post(multipartBuilder.build())
                val request = requestBuilder.build()
                val call = RealCall(client, request, false)
                // The retry count is passed to the callback so that any further attempt continues
                // counting from it.
                call.enqueue(UploadResponseCallback(callback, requestParams, retry))
            } catch (e: Exception) {
                // Failures while fetching the nonce or building the request are reported once,
                // with no retry.
                Timber.tag("OKHttpRequest").e(e, "Upload Exception :")
                callback.onError(e)
            }

        }

        /**
         * Copies the body into outputFile in reads of 2 KiB and reports progress as a percentage
         * of the declared length. For example, 6144 of 8192 bytes gives 75, and an unknown length
         * of -1 reports no progress. Returns the absolute path; a failure is logged and rethrown
         * so that downloadFile reports it.
         */
        private fun writeToFile(
            outputFile: File,
            responseBody: ResponseBody,
            callback: UploadCallback
        ): String? {
            try {
                val source = responseBody.source()
                val sink = outputFile.sink()
                val bufferedSink = sink.buffer()
                bufferedSink.use {
                    var totalRead: Long = 0
                    var read: Long

                    // Each read appends to the sink's buffer, and read returns -1 once the source
                    // is used up.
                    while (source.read(bufferedSink.buffer, 2L * 1024).also { read = it } != -1L) {
                        totalRead += read

                        try {
                            if (responseBody.contentLength() > 0) {
                                callback.onProgress((100 * totalRead / responseBody.contentLength()).toInt())
                            }
                        } catch (ignored: Exception) {
                        }
                    }
                    bufferedSink.writeAll(source)
                    bufferedSink.flush()
                    bufferedSink.close()
                }
                return outputFile.absolutePath
            } catch (e: Exception) {
                Timber.tag("OKHttpRequest").e(e, "writeToFile failed :")
                throw e
            }
            return null
        }

        /**
         * Judges an upload reply on an OkHttp thread, then either reports it or starts another
         * attempt through parser.uploadFile.
         */
        class UploadResponseCallback(
            private val callback: UploadCallback,
            private val requestParams: UploadRequest,
            private val retry: Int
        ) : Callback {

            /**
             * A transport failure ends the upload without a retry.
             */
            override fun onFailure(call: Call, e: IOException) {
                callback.onError(e)
            }


            override fun onResponse(call: Call, response: Response) {
                response.use {
                    // uploadRetry starts from this attempt's count, and each retry path below
                    // increments it once before calling uploadFile.
                    var uploadRetry = retry
                    // A non-2xx HTTP code is retried at once, without the 500 ms pause used for
                    // the other retries.
                    if (!response.isSuccessful) {
                        parser.uploadFile(requestParams, ++uploadRetry)
                        return
                    }

                    // A reply without a body returns without calling the callback.
                    val responseBody = response.body ?: return
                    try {
                        val responseData = responseBody.string()
                        Timber.tag("OKHttpRequest").i("File upload response: $responseData")
                        val returnResponse = parser.parseResponse(responseData)
                        val json = JSONObject(returnResponse)
                        val status = json.getInt("status")
                        // The same three codes as in downloadFile are retried after a pause; any
                        // other status counts as success.
                        if (status == 106 || status == 109 || status == 110) {
                            try {
                                Thread.sleep(500)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }

                            Timber.tag("OKHttpRequest").w("Upload with response = $returnResponse retrying again")
                            parser.uploadFile(requestParams, ++uploadRetry)
                            return
                        }

                        // onSuccess receives the parsed JSON, not the raw reply.
                        callback.onSuccess(json.toString())
                        Timber.tag("OKHttpRequest").i("Uploaded successfully with response = $returnResponse")
                    } catch (e: JSONException) {
                        Timber.tag("OKHttpRequest").e(e, "JSONException ")
                        try {
                            Thread.sleep(500)
                        } catch (ex: Exception) {
                            ex.printStackTrace()
                        }

                        parser.uploadFile(requestParams, ++uploadRetry)
                    } catch (e: Exception) {
                        // Any other error ends the upload through onError.
                        Timber.tag("OKHttpRequest").e(e, "Exception ")
                        callback.onError(e)
                    }
                }

            }
        }
    }
}
