/*
 * Lets the user set, replace or clear a profile avatar from an image view or an optional subtitle.
 * A tap opens a dialog of option rows, and each row's action either starts the camera, starts a
 * content picker or clears the image. The camera and picker paths both end in uploadAvatar, which
 * loads and shrinks the image, undoes its EXIF rotation, compresses it to JPEG and uploads it. A
 * progress dialog is shown during the upload and dismissed by whichever success, error or
 * bad-image handler runs.
 */
package flipboard.gui

import android.app.Activity.RESULT_OK
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Matrix
import android.net.Uri
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.exifinterface.media.ExifInterface
import app.ads2.setTitleResource
import app.util.AgentInfoHolder
import app.util.observeOnComputation
import app.util.observeOnMainThread
import app.util.subscribeOnIoThread
import app.util2.AndroidUtils
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.model.FlapObjectResult
import flipboard.service.FlipboardManager
import flipboard.util.ImageLoader
import io.reactivex.rxjava3.functions.Consumer
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import dialog.AlertDialogBuilder
import rx.DisposableObserver
import java.io.ByteArrayOutputStream

/**
 * onChooseComplete is called when the dialog is dismissed, after a removal and after a successful
 * upload, so it can run more than once for a single pick.
 */
class AvatarPicker(
        private val flipboardActivity: FlipboardActivity,
        private val imageView: ImageView,
        private val subtitle: TextView? = null,
        private val onChooseComplete: () -> Unit = {}
) {

    // Holds the last URL passed to showAvatar. Any non-null value, including the empty string set
    // by removal, keeps the Remove option in the dialog.
    var avatarUrl: String? = null
        private set

    init {
        // Set up click listeners to trigger options dialog
        imageView.setOnClickListener { onAvatarClicked((it)) }
        subtitle?.setOnClickListener { onSubtitleClicked((it)) }

        // Try to show the avatar.
        val flipboardAccount = FlipboardManager.instance.currentUser.getAccount("flipboard")
        // The initial image comes from the user's "flipboard" account. When there is no account,
        // null is passed and the add-photo placeholder is shown.
        showAvatar(flipboardAccount?.profileImageUrl)
    }

    private fun onAvatarClicked(v: View) {
        showOptionsDialog()
    }

    private fun onSubtitleClicked(v: View) {
        showOptionsDialog()
    }

    // Take and choose are always listed first, and Remove is appended only while avatarUrl is
    // non-null, so the dialog shows two or three rows.
    private fun showOptionsDialog() {
        val options: MutableList<OptionItem> = mutableListOf()
        options.add(OptionItem(R.string.take_photo,
                R.drawable.ic_camera_filled,
                TakePhotoAction()))
        options.add(OptionItem(R.string.choose_existing_photo,
                R.drawable.ic_photo_library, ChooseExistingPhotoAction()))
        if (avatarUrl != null) {
            options.add(OptionItem(R.string.remove_photo,
                    R.drawable.ic_cancel, RemovePhotoAction()))
        }
        val adapter = AvatarOptionsAdapter(options)
        AlertDialogBuilder(flipboardActivity)
                .setTitleResource(R.string.compose_screen_pick_source)
                .setEntries(adapter) { dialog, which ->
                    adapter.getItem(which).optionAction()
                }
                .setOnDismissListener(this::onDialogDismissed)
                .show()
    }

    private fun onDialogDismissed(dialog: DialogInterface?) {
        onChooseComplete()
    }

    // Writes the photo to a temp file named with the current time in milliseconds, for example
    // 1700000000000.jpg. Nothing happens if no temp file can be created.
    private inner class TakePhotoAction : () -> Unit {
        override fun invoke() {
            val outputFile = AgentInfoHolder
                    .getTempFile(flipboardActivity, "avatar_images", "${System.currentTimeMillis()}.jpg")
            if (outputFile != null) {
                val outputUri = FileProvider.getUriForFile(flipboardActivity,
                        flipboardActivity.getString(R.string.share_file_provider_authorities), outputFile)
                val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri)

                // Each activity that can handle the capture intent is granted read and write
                // access to the FileProvider URI, because the camera app writes the photo there.
                val cameraActivities = flipboardActivity.packageManager
                        .queryIntentActivities(cameraIntent,
                                PackageManager.MATCH_DEFAULT_ONLY)
                with(cameraActivities.map { it.activityInfo.packageName }) {
                    forEach { packageName ->
                        flipboardActivity.grantUriPermission(packageName,
                                outputUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                                Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }
                }
                // Permissions are revoked whatever the result. The upload reads outputUri instead
                // of the returned intent, and only on RESULT_OK.
                flipboardActivity.startActivityWithCallback(cameraIntent,
                        123) { _, resultCode, _ ->
                    flipboardActivity.revokeUriPermission(outputUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                            Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    if (resultCode == RESULT_OK) {
                        uploadAvatar(outputUri)
                    }
                }
            }
        }
    }

    private inner class ChooseExistingPhotoAction : () -> Unit {
        override fun invoke() {
            val pictureIntent = Intent()
            pictureIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET
            pictureIntent.setType("image/*")
            pictureIntent.setAction(Intent.ACTION_GET_CONTENT)
            flipboardActivity.startActivityWithCallback(pictureIntent,
                    124) { _, resultCode, data ->
                if (resultCode == RESULT_OK) {
                    // A null result intent passes a null URI, which uploadAvatar ignores.
                    uploadAvatar(data?.data)
                }
            }
        }
    }

    private inner class RemovePhotoAction : () -> Unit {
        override fun invoke() {
            // Only resets the local state to the placeholder. No request is sent from here.
            showAvatar("")
            onChooseComplete()
        }
    }

    // Null or blank URLs show the add-photo drawable. Any other URL is loaded with that same
    // drawable as its placeholder.
    private fun showAvatar(profileImageUrl: String?) {
        avatarUrl = profileImageUrl
        if (profileImageUrl.isNullOrBlank()) {
            imageView.setImageResource(R.drawable.ic_add_a_photo_circle)
        } else {
            ImageLoader.newBuilder(flipboardActivity)
                    .noFade()
                    .placeholder(R.drawable.ic_add_a_photo_circle)
                    .load(profileImageUrl)
                    .into(imageView)
        }
    }

    private fun uploadAvatar(uri: Uri?) {
        // Returns early for a null or blank URI, so no progress dialog or upload is started.
        if (uri == null || uri.toString().isBlank()) {
            return
        }
        // The image is shrunk to 256 by 256 before anything else. The rest of doOnNext runs on the
        // main thread.
        ImageLoader.newBuilder(flipboardActivity)
                .load(uri.toString())
                .resize(256, 256)
                .observeOnMainThread()
                .doOnNext {
                    var bitmap = it
                    // Shows the progress dialog, which the success, error and bad-image handlers
                    // later dismiss.
                    FlipboardManager.instance.postFunction(RefreshSessionAction())
                    // Undo the rotation recorded in the image's EXIF data
                    flipboardActivity.contentResolver.openInputStream(uri)?.use {
                        val exif = ExifInterface(it)
                        when (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0)) {
                            ExifInterface.ORIENTATION_ROTATE_180 ->
                                bitmap = applyRotation(bitmap, 180f)
                            ExifInterface.ORIENTATION_ROTATE_90 ->
                                bitmap = applyRotation(bitmap, 90f)
                            ExifInterface.ORIENTATION_ROTATE_270 ->
                                bitmap = applyRotation(bitmap, 270f)
                        }
                    }
                    val bos = ByteArrayOutputStream()
                    // JPEG at quality 85. The bytes become the body of the upload request with the
                    // image/jpeg type.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 85, bos)
                    val bitmapData = bos.toByteArray()

                    // The request runs on the IO thread, and its handlers run on the main
                    // thread.
                    FlipboardManager.instance.accountService.api.uploadAvatar(
                            bitmapData.toRequestBody("image/jpeg".toMediaType()))
                            .subscribeOnIoThread()
                            .observeOnMainThread()
                            .doOnNext(UploadSuccessHandler())
                            .doOnError(UploadErrorHandler())
                            .subscribe(DisposableObserver())
                }
                .doOnError {
                    // A load or decode failure shows the bad-image toast on the UI thread and
                    // never reaches the upload.
                    FlipboardManager.instance.runOnUiThread(UploadBadImageAction())
                }
                .subscribe(DisposableObserver())
    }

    // Returns a new bitmap rotated about the origin with filtering on. For 90 and 270 degrees the
    // width and height swap, so a 256x192 bitmap becomes 192x256.
    private fun applyRotation(bitmap: Bitmap, degrees: Float): Bitmap {
        val matrix = Matrix()
        matrix.postRotate(degrees)
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    private inner class RefreshSessionAction : () -> Unit {
        override fun invoke() {
            flipboardActivity.createProgressBuilder().show()
        }
    }

    // The server's result string becomes the new avatar URL and is shown in place of the old one.
    private inner class UploadSuccessHandler : Consumer<FlapObjectResult<String>> {
        override fun accept(t: FlapObjectResult<String>) {
            showAvatar(t.result)
            flipboardActivity.dismissProgressDialog()
            onChooseComplete()
        }
    }

    private inner class UploadBadImageAction : () -> Unit {
        override fun invoke() {
            flipboardActivity.dismissProgressDialog()
            AndroidUtils.showShortToastRes(flipboardActivity, R.string.upload_bad_image)
        }
    }

    // An upload error only removes the progress dialog. No message is shown, and the avatar and
    // avatarUrl stay unchanged.
    private inner class UploadErrorHandler : Consumer<Throwable> {
        override fun accept(t: Throwable) {
            flipboardActivity.dismissProgressDialog()
        }
    }

    // Item ids are simply the row positions.
    internal class AvatarOptionsAdapter(private val items: MutableList<OptionItem>) : BaseAdapter() {
        override fun getItem(position: Int): OptionItem {
            return items[position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }
        override fun getCount(): Int {
            return items.size
        }

        /**
         * All rows share one layout, so a recycled convertView can be rebound by setting its icon
         * and text again.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = convertView
                    ?: LayoutInflater.from(parent.context).inflate(R.layout.avatar_chooser_option_row,
                            parent, false)
            val item = getItem(position)

            with(view) {
                findViewById<ImageView>(R.id.avatar_chooser_option_row_icon)
                        .setImageResource(item.optionIconResId)
                findViewById<TextView>(R.id.avatar_chooser_option_row_text)
                        .setText(item.optionNameResId)
            }
            return view
        }
    }
}
