/*
 * Saves a feed item's largest image into the device's media gallery and then tells the user about
 * it. saveImageWithPermission asks for the storage write permission, then either runs doSaveImage
 * or shows a snackbar that links to the app's settings. doSaveImage records a usage event, shows a
 * progress dialog tagged "saving_image", and downloads the image. SaveImageMapper writes the
 * downloaded body into MediaStore and returns the new content Uri. On the main thread,
 * SaveNotificationShower posts a notification, SaveCompleteHandler closes the dialog and shows a
 * toast, and SaveErrorHandler closes it and offers a retry; the "saving_image" tag connects the
 * start of the flow to both end handlers.
 */
package flipboard.util

import android.annotation.SuppressLint
import android.app.Notification
import android.app.PendingIntent
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.graphics.Matrix
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.provider.Settings
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.fragment.app.DialogFragment
import com.google.android.material.snackbar.Snackbar
import app.ads2.CrashlyticsLogger
import app.ads2.ImageSaveChecker
import dialogs.AlertDialogFragment
import dialogs.BaseDialogFragment
import dialog.DialogCallback
import dialogs.ProgressDialogFragment
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.section.SectionTextHelper
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.functions.Function
import java.io.IOException
import notifications.BaseNotification
import okhttp3.ResponseBody
import okio.sink
import app.util.PendingIntentFlags
import observers.SimpleObserver
import app.util2.AndroidUtils
import usage.DetailViewDisplayStyle

object ImageSaver {

    /**
     * Only the success message in SaveImageMapper is written through this logger; failure and
     * close warnings go to FlipLog.main.
     */
    val logger = FlipLog.create("imageSave")

    // Crops the bitmap to a centered square, scaled down to at most 512 pixels per side
    private fun cropToSquare(bitmap: Bitmap): Bitmap {
        val width = bitmap.width
        val height = bitmap.height
        // Both newWidth and newHeight end up as the shorter side: for 800x600, newWidth is 600 and
        // newHeight is 600, because height > width is false.
        val newWidth = if (height > width) width else height
        val newHeight = if (height > width) height - (height - width) else height
        // The offsets centre the square on the longer axis; for 800x600, cropW is (800-600)/2 =
        // 100, and cropH is -100, which is clamped to 0.
        var cropW = (width - height) / 2
        val MAX_WIDTH = 512
        cropW = if (cropW < 0) 0 else cropW
        var cropH = (height - width) / 2
        cropH = if (cropH < 0) 0 else cropH

        var scaler: Matrix? = null
        // Only squares wider than 512 are scaled; a 600 square gets a scale of 512/600 ≈ 0.853,
        // which yields 512x512. Smaller squares keep a null matrix and stay at their size.
        if (newWidth > MAX_WIDTH) {
            val scale = MAX_WIDTH.toFloat() / newWidth
            scaler = Matrix()
            scaler.setScale(scale, scale)
        }

        return Bitmap.createBitmap(bitmap, cropW, cropH, newWidth, newHeight, scaler, true)
    }

    /**
     * Requests WRITE_EXTERNAL_STORAGE; if it is granted, the save starts immediately, otherwise a
     * snackbar explains that the permission is needed and links to settings.
     */
    @JvmStatic
    fun saveImageWithPermission(
        activity: FlipboardActivity, feedItem: FeedItem,
        section: Section?
    ) {
        val permission = "android.permission.WRITE_EXTERNAL_STORAGE"

        activity.requestPermission(permission)
            .doOnNext(object : Consumer<Boolean> {
                override fun accept(onAllow: Boolean) = if (onAllow)
                    doSaveImage(activity, feedItem, section)
                else {
                    val snackbar = Snackbar.make(
                        activity.contentContainer,
                        R.string.save_image_permission_required,
                        Snackbar.LENGTH_INDEFINITE
                    )
                    snackbar.setAction(R.string.settings_button) {
                        // Go to the settings
                        val intent = Intent()
                        intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                        // A "package" scheme Uri makes the details-settings screen open on this
                        // app's own page, where the user can grant the permission.
                        val uri = Uri.fromParts("package", activity.packageName, null)
                        intent.data = uri
                        activity.startActivity(intent)
                    }
                    // This 8000 ms duration replaces the LENGTH_INDEFINITE passed to make, so the
                    // snackbar does not stay up forever.
                    snackbar.setDuration(8000)
                    snackbar.show()
                }
            }).subscribeWith(SimpleObserver())
    }

    private fun showProgressDialog(activity: FlipboardActivity) {
        // No dialog is shown while the activity is not resumed; both end handlers check isResumed
        // before looking it up by tag.
        if (!activity.isResumed) {
            return
        }
        val dialog = ProgressDialogFragment()
        dialog.setMessage(R.string.save_image_loading)
        dialog.setIndeterminate(true)
        // The dialog cannot be dismissed by the user, so only SaveCompleteHandler or
        // SaveErrorHandler removes it.
        dialog.setCancelable(false)
        dialog.show(activity.getSupportFragmentManager(), "saving_image")
    }

    /**
     * Processes and downloads an image and saves it to the gallery.
     */
    @SuppressLint("MissingPermission")
    fun doSaveImage(
        activity: FlipboardActivity, feedItem: FeedItem,
        section: Section?
    ) {
        // An item that fails the check is logged as an exception and dropped, without a dialog,
        // toast or usage event.
        if (!ImageSaveChecker.canSave(feedItem)) {
            CrashlyticsLogger.logException(
                IllegalStateException("Trying to save invalid image")
            )
            return
        }

        val usageEvent = UsageEvent.create(UsageEvent.EventAction.save_image, UsageEvent.EventCategory.general)

        if (section != null) {
            usageEvent.set(UsageEvent.CommonEventData.section_id, section.remoteId)
        }
        usageEvent
            .set(UsageEvent.CommonEventData.item_id, feedItem.idString)
            .set(UsageEvent.CommonEventData.item_type, feedItem.type)
            .set(UsageEvent.CommonEventData.url, feedItem.sourceURL)
            .set(
                UsageEvent.CommonEventData.display_style,
                DetailViewDisplayStyle.getDetailViewDisplayStyle(feedItem)
            )
            .submit()

        // The item must have a largest URL; if it is null, this throws before the progress dialog
        // appears.
        val largestImgUrl = feedItem.largestUrl!!

        // The dialog is shown before the download starts so that the handlers can find it by tag
        // when the result arrives.
        showProgressDialog(activity)

        // The gallery write in map runs before observeOn, so only the handlers run on the main
        // thread. An exception thrown in either doOnNext also reaches doOnError, so a failed
        // notification still produces the error dialog.
        ImageLoader.with(activity)
            .load(largestImgUrl)
            .asBitmap()
            .map(SaveImageMapper(feedItem, activity))
            .observeOn(AndroidSchedulers.mainThread())
            .doOnNext(SaveNotificationShower(activity))
            .doOnNext(SaveCompleteHandler(activity))
            .doOnError(SaveErrorHandler(activity, feedItem, section))
            .subscribeWith(SimpleObserver())
    }

    class SaveNotification(id: Int, private val imageUri: Uri) :
        BaseNotification(id) {

        override fun buildNotification(
            context: Context,
            channelId: String
        ): Observable<Notification> {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.setDataAndType(imageUri, "image/*")
            // The read grant lets the viewer app open the content Uri, which it could not
            // otherwise access.
            intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
            val flags = PendingIntentFlags.withMutability(0, false)
            val openPendingIntent = PendingIntent.getActivity(context, 0, intent, flags)

            val shareIntent = Intent(Intent.ACTION_SEND)
            shareIntent.type = "image/*"
            shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri)
            // Both PendingIntents use request code 0, but their actions differ, so the system
            // treats them as separate intents.
            val sharePendingIntent = PendingIntent.getActivity(context, 0, shareIntent, flags)

            val contentResolver = FlipboardManager.instance.appContext.contentResolver
            // Reads the just-saved image back through the content resolver; API 28 and above use
            // ImageDecoder, and older versions use MediaStore.getBitmap.
            val bitmap = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                ImageDecoder.decodeBitmap(ImageDecoder.createSource(contentResolver, imageUri))
            } else {
                MediaStore.Images.Media.getBitmap(contentResolver, imageUri)
            }

            // The same square thumbnail serves as both the expanded picture and the large icon.
            val thumbnail = cropToSquare(bitmap)
            val builder = NotificationCompat.Builder(context, "general_flipboard")
                .setContentIntent(openPendingIntent)
                .setAutoCancel(true)
                .setContentText(context.getString(R.string.save_image_success))
                .addAction(
                    R.drawable.material_share_white_24dp,
                    context.getString(R.string.share_button),
                    sharePendingIntent
                )
                .setSmallIcon(R.drawable.flipboard_status_bar)
                .setColor(AndroidUtils.getColorById(context, R.color.brand_red))
                .setStyle(
                    NotificationCompat.BigPictureStyle()
                        .bigPicture(thumbnail)
                        .bigLargeIcon(thumbnail)
                )

            // All decoding and building happen synchronously when buildNotification is called; the
            // Observable only wraps the finished notification.
            return Observable.just(builder.build())
        }
    }

    class SaveImageMapper(
        private val feedItem: FeedItem,
        private val activity: FlipboardActivity
    ) :
        Function<ResponseBody, Uri> {

        override fun apply(t: ResponseBody): Uri {
            return saveResponseToGallery(t)
        }

        private fun saveResponseToGallery(t: ResponseBody): Uri {

            // The title takes the form "<title or fallback>-<epoch millis>", so saving the same
            // item again gives a new name.
            val title = SectionTextHelper.getTitleOrDefault(
                feedItem, activity.getString(R.string.fallback_image_name)
            ) + "-" + System.currentTimeMillis()

            try {
                val contentResolver = FlipboardManager.instance.appContext.contentResolver
                val values = ContentValues()
                values.put(MediaStore.Images.Media.TITLE, title)
                values.put(MediaStore.Images.Media.DISPLAY_NAME, title)
                // MIME_TYPE is set only when the response declares a content type.
                t.contentType()?.let { values.put(MediaStore.Images.Media.MIME_TYPE, it.toString()) }

                // On Q and later, the row is inserted as pending so that other apps cannot see the
                // file until writing finishes.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    values.put(MediaStore.Images.Media.IS_PENDING, 1)
                }

                val contentUri =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                    } else {
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                    }

                // A null insert becomes a NullPointerException, which is not an IOException and so
                // passes the catch below unchanged; the finally still closes the body.
                val resultUri = contentResolver.insert(contentUri, values)
                    ?: throw NullPointerException("image content provider save failed")

                // If writing fails, the partly created gallery row is deleted before the exception
                // is rethrown, so no empty entry remains.
                try {
                    // readAll copies the whole body into the stream, and use closes it afterwards;
                    // a null stream is turned into an IOException.
                    contentResolver.openOutputStream(resultUri)?.use { output ->
                        t.source().readAll(output.sink())
                    } ?: throw IOException("Failed to open output stream to save image")
                } catch (e: Exception) {
                    contentResolver.delete(resultUri, null, null)
                    throw e
                }

                // Only IS_PENDING is sent in this update, and setting it to 0 makes the finished
                // image visible in the gallery.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    values.clear()
                    values.put(MediaStore.Images.Media.IS_PENDING, 0)

                    contentResolver.update(resultUri, values, null, null)
                }

                if (logger.isEnabled) {
                    Log.i(
                        if (logger === FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + logger.name,
                        "Image saved to $resultUri"
                    )
                }

                return resultUri
            } catch (e: IOException) {
                if (FlipLog.main.isEnabled) {
                    Log.w(FlipLog.tag, "image save failed", e)
                }
                throw RuntimeException(e)
            } finally {
                // The body is closed on every path, and a failure to close is only logged so that
                // it does not replace the returned Uri or the original exception.
                try {
                    t.close()
                } catch (e: Exception) {
                    val log = FlipLog.main
                    if (log.isEnabled) {
                        Log.w(
                            if (log === FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + log.name,
                            "couldn't close response body",
                            e
                        )
                    }
                }
            }
        }
    }

    class SaveNotificationShower(private val activity: FlipboardActivity) :
        Consumer<Uri> {
        override fun accept(imageUri: Uri) = showSaveNotification(imageUri)

        internal fun showSaveNotification(imageUri: Uri) {
            // The channel id matches the one used by the builder in SaveNotification.
            SaveNotification(5, imageUri).show(
                activity,
                "general_flipboard"
            )
        }
    }

    class SaveCompleteHandler(private val activity: FlipboardActivity) :
        Consumer<Uri> {
        override fun accept(uri: Uri) = onSaveSuccess(uri)

        internal fun onSaveSuccess(savedImageUri: Uri) {
            // The dialog is looked up only while the activity is resumed, but the success toast is
            // shown in every case.
            if (activity.isResumed) {
                val df = activity.supportFragmentManager
                    .findFragmentByTag("saving_image") as DialogFragment?
                df?.dismiss()
            }

            AndroidUtils.showShortToastRes(activity, R.string.save_image_success)
        }
    }

    class SaveErrorHandler(
        private val activity: FlipboardActivity,
        private val feedItem: FeedItem,
        private val section: Section?
    ) :
        Consumer<Throwable> {
        override fun accept(throwable: Throwable) = onSaveFailed(throwable)

        internal fun onSaveFailed(throwable: Throwable) {
            // The dialog is dismissed and the error dialog shown only while the activity is
            // resumed; otherwise the failure produces no message.
            if (activity.isResumed) {
                val df = activity.supportFragmentManager.findFragmentByTag(
                    "saving_image"
                ) as BaseDialogFragment?
                df?.dismiss()

                val error = AlertDialogFragment()
                error.setMessage(R.string.save_image_failed)
                // Because the error dialog cannot be cancelled, the user has to pick retry or
                // cancel.
                error.setCancelable(false)
                error.setPositiveButton(R.string.retry_button)
                error.setNegativeButton(R.string.cancel_button)
                error.setCallback(RetrySaveListener(activity, feedItem, section))
                error.show(activity.supportFragmentManager, "save_failed")
            }
        }

        /**
         * Retry calls doSaveImage directly with the same item and section, so it does not request
         * the permission again, but it does log a new usage event and show a new progress dialog.
         */
        class RetrySaveListener(
            private val activity: FlipboardActivity,
            private val feedItem: FeedItem,
            private val section: Section?
        ) :
            DialogCallback() {
            override fun onPositiveClick(dialog: DialogFragment) =
                doSaveImage(activity, feedItem, section)
        }
    }
}
