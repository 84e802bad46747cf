/*
 * Builds Graph API POST requests that upload an image, labeled as PNG, to the staging resources
 * path from either a file or content Uri. The Uri entry point sends file Uris to the file builder,
 * which opens a read-only descriptor, and wraps content Uris directly. Both attach the image as
 * the single "file" parameter, and any other Uri scheme throws.
 */
package app.staging

import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import com.facebook.AccessToken
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.HttpMethod
import com.facebook.internal.Utility
import java.io.File
import java.io.FileNotFoundException

object ImageStager {

    private const val MIME_TYPE_PNG = "image/png"
    private const val STAGING_PATH = "me/staging_resources"
    private const val PARAM_FILE = "file"

    @JvmStatic
    @Throws(FileNotFoundException::class)
    fun createImageRequest(
        accessToken: AccessToken?,
        imageUri: Uri,
        callback: GraphRequest.Callback?
    ): GraphRequest {
        val path = imageUri.path
        return when {
            // A file Uri whose path is null fails this branch, so it throws in the else branch
            // because it is not a content Uri.
            Utility.isFileUri(imageUri) && path != null ->
                createFileRequest(accessToken, File(path), callback)

            Utility.isContentUri(imageUri) -> {
                // The Uri itself is wrapped, so no descriptor is opened here, unlike the file
                // branch.
                val filePart = GraphRequest.ParcelableResourceWithMimeType(imageUri, MIME_TYPE_PNG)
                GraphRequest(
                    accessToken,
                    STAGING_PATH,
                    Bundle(1).apply { putParcelable(PARAM_FILE, filePart) },
                    HttpMethod.POST,
                    callback
                )
            }

            else ->
                throw FacebookException("The image Uri must be either a file:// or content:// Uri")
        }
    }

    @JvmStatic
    @Throws(FileNotFoundException::class)
    fun createFileRequest(
        accessToken: AccessToken?,
        file: File?,
        callback: GraphRequest.Callback?
    ): GraphRequest {
        // Opening fails with FileNotFoundException when the file cannot be read, which both
        // builders declare.
        val fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        val filePart = GraphRequest.ParcelableResourceWithMimeType(fd, MIME_TYPE_PNG)
        return GraphRequest(
            accessToken,
            STAGING_PATH,
            Bundle(1).apply { putParcelable(PARAM_FILE, filePart) },
            HttpMethod.POST,
            callback
        )
    }
}
