/*
 * Shows the images of one report section in a two-column grid and lets the user add more, either
 * by camera capture or by picking from the device gallery. onViewCreated reads the section's
 * limits, wires the add buttons through makeMenu, and hands the section's images to a
 * GalleryAdapter. A camera capture gets its target file from createImageFile, which stores the
 * path in mCurrentPhotoPath; the result later arrives in onActivityResult, which reads that path
 * back. Either source is passed through resizeBitmap, stored as an Image through DaoHelper and
 * appended to the adapter. Gallery picks first go through the generated
 * GalleryFragmentPermissionsDispatcher for READ_EXTERNAL_STORAGE, which calls selectPicture or one
 * of the annotated denial handlers.
 */
package com.renvinix.echeckit.report

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.support.design.internal.NavigationMenu
import android.support.media.ExifInterface
import android.support.v4.content.FileProvider
import android.support.v7.widget.GridLayoutManager
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import com.afollestad.materialdialogs.MaterialDialog
import com.renvinix.echeckit.R
import com.renvinix.echeckit.adapters.GalleryAdapter
import com.renvinix.echeckit.interfaces.GalleryEmptyListener
import com.renvinix.echeckit.models.Image
import com.renvinix.echeckit.utils.DaoHelper
import com.mikepenz.fontawesome_typeface_library.FontAwesome
import com.mikepenz.iconics.IconicsDrawable
import es.dmoral.toasty.Toasty
import io.github.yavski.fabspeeddial.SimpleMenuListenerAdapter
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.UUID
import permissions.dispatcher.NeedsPermission
import permissions.dispatcher.OnNeverAskAgain
import permissions.dispatcher.OnPermissionDenied
import permissions.dispatcher.OnShowRationale
import permissions.dispatcher.PermissionRequest
import permissions.dispatcher.RuntimePermissions
import timber.log.Timber

@RuntimePermissions
class GalleryFragment : SectionFragment(), GalleryEmptyListener {
    // The views of R.layout.fragment_gallery, found by id.
    private val backgroundImage: View get() = view!!.findViewById(R.id.backgroundImage)
    /**
     * Each getter looks the view up again on every access, and view!! throws if it is read before
     * onCreateView or after the view is destroyed.
     */
    private val galleryRecycler: android.support.v7.widget.RecyclerView get() = view!!.findViewById(R.id.galleryRecycler)
    private val fab_speed_dial: io.github.yavski.fabspeeddial.FabSpeedDial get() = view!!.findViewById(R.id.fab_speed_dial)
    private val gallery_simple_fab: android.support.design.widget.FloatingActionButton get() = view!!.findViewById(R.id.gallery_simple_fab)

    /**
     * The adapter is built with this fragment as its listener in onViewCreated, so it can bring
     * the placeholder background back once its list is emptied.
     */
    override fun onGalleryEmpty() {
        backgroundImage.visibility = View.VISIBLE
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Passes the result to the dispatcher, which then calls selectPicture or the denial
        // handlers; without this call a granted permission would never start the picker.
        GalleryFragmentPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults)
    }

    /**
     * Written by createImageFile and read back in onActivityResult, so a capture result is only
     * valid if createImageFile ran before the camera was launched; a gallery pick also overwrites
     * it.
     */
    private var mCurrentPhotoPath: String? = null
    /**
     * Request codes that let onActivityResult tell a camera result from a gallery result.
     */
    private val REQUEST_IMAGE_CAPTURE = 1
    private val REQUEST_GALLERY = 2

    private var minImages = 1
    /**
     * The add buttons refuse once the adapter holds exactly this many items; onViewCreated
     * replaces the default with the section's value.
     */
    private var maxImages = 10

    private var adapter: GalleryAdapter? = null

    /**
     * Throws IOException if the file cannot be created; createTempFile inserts random digits
     * between prefix and suffix, giving a name like JPEG_<uuid>_1234.jpg in the app-specific
     * external Pictures directory.
     */
    private fun createImageFile(): File {
        // Create an image file name
        val uuid = UUID.randomUUID().toString()
        val imageFileName = "JPEG_" + uuid + "_"
        val storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        val image = File.createTempFile(
                imageFileName,
                ".jpg",
                storageDir
        )


        // Save the file path for when the result arrives
        mCurrentPhotoPath = image.absolutePath
        return image
    }

    /**
     * Maps the EXIF orientation tag to clockwise degrees; mirrored or transposed orientations, and
     * a missing tag, give 0. Constructing ExifInterface throws IOException if the file cannot be
     * read.
     */
    private fun getImageRotation(path: String): Float {
        val exif = ExifInterface(path)
        val orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        return when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90F
            ExifInterface.ORIENTATION_ROTATE_180 -> 180F
            ExifInterface.ORIENTATION_ROTATE_270 -> 270F
            else -> 0F
        }
    }

    /**
     * Decodes the image at path with a power-of-two sample size, applies the EXIF rotation and
     * writes it as JPEG at quality 85 to outputFile, or over path when outputFile is null. Returns
     * false only when the image cannot be decoded; IO errors are thrown.
     */
    private fun resizeBitmap(path: String, outputFile: File? = null): Boolean {
        val scaleSize = 1200
        var size = 1

        val boundsOptions = BitmapFactory.Options()
        boundsOptions.inJustDecodeBounds = true
        // With inJustDecodeBounds only the dimensions are read and no pixels are allocated; an
        // unreadable file leaves them at -1, so size stays 1 and the full decode below returns
        // null.
        BitmapFactory.decodeFile(path, boundsOptions)

        val width_tmp = boundsOptions.outWidth
        val height_tmp = boundsOptions.outHeight
        var scale = Math.max(width_tmp, height_tmp)

        // Doubles the sample size until the longest side is below the limit
        while (true) {
            // Example: a 4000x3000 photo gives scale 4000, then 2000 with size 2, then 1000 with
            // size 4, so it decodes to about 1000x750. Because the test is >=, a side of exactly
            // 1200 is still halved to 600.
            if (scale >= scaleSize) {
                size *= 2
                scale /= 2
            } else {
                break
            }
        }

        val decodeOptions = BitmapFactory.Options()
        decodeOptions.inSampleSize = size

        val rotation = getImageRotation(path)
        val matrix = Matrix()
        matrix.postRotate(rotation)

        var bitmap = BitmapFactory.decodeFile(path, decodeOptions)
        // A null bitmap means the file is not a decodable image.
        if (bitmap != null) {
            // Rotates the image if needed
            if (rotation > 0) {
                // Produces a new rotated bitmap with filtering; for 90 and 270 degrees its width
                // and height are swapped.
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
            }

            val outFile: File = outputFile ?: File(path)

            // use closes the stream even if compress throws; with no outputFile the source file is
            // overwritten.
            FileOutputStream(outFile).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 85, it) }

            return true
        } else {
            return false
        }
    }

    private fun showInvalidBitmapError() {
        Toasty.error(context, getString(R.string.invalid_image_error)).show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == REQUEST_IMAGE_CAPTURE) {
            if (mCurrentPhotoPath != null) {
                val mediaStorageIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                val photoUri = Uri.parse(mCurrentPhotoPath)
                // Runs for every camera result, success or cancel, once the capture file exists.
                revokeUriPermissions(mediaStorageIntent, photoUri)
            }


            if (resultCode == Activity.RESULT_OK) {
                // The captured file is downscaled and rotated in place at the same path. One that
                // cannot be decoded is dropped with the error, as a gallery pick is.
                if (!resizeBitmap(mCurrentPhotoPath!!)) {
                    showInvalidBitmapError()
                    File(mCurrentPhotoPath).delete()
                    return
                }

                // The Image gets its own random id, separate from the UUID in the file name.
                val image = Image()
                image.id = UUID.randomUUID().toString()
                image.path = mCurrentPhotoPath

                image.reportId = reportId
                // The image joins the in-memory report list only when the section has a gallery
                // state, yet it is saved to the database either way.
                if (section.galleryStateId != null) {
                    image.stateId = section.galleryStateId
                    report.images.add(image)
                }

                DaoHelper.session.imageDao.insertInTx(image)

                adapter?.addImage(image)

                // At least one image now exists, so the empty-gallery placeholder is hidden.
                backgroundImage.visibility = View.INVISIBLE
            } else {
                // Deletes the file if no image was picked
                if (mCurrentPhotoPath != null) {
                    // Removes the empty file created before the camera was launched; the stored
                    // path is cleared only when that file existed.
                    val photoFile = File(mCurrentPhotoPath)
                    if (photoFile.exists()) {
                        photoFile.delete()
                        mCurrentPhotoPath = null
                    }
                }
            }
        } else if (requestCode == REQUEST_GALLERY) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                val selectedImage = data.data

                val filePathColumn = arrayOf(MediaStore.Images.Media.DATA)

                // Resolves the picked content Uri to a filesystem path through the MediaStore DATA
                // column, because resizeBitmap decodes from a path.
                val cursor = context.contentResolver.query(selectedImage,
                        filePathColumn, null, null, null)
                cursor.moveToFirst()

                val columnIndex = cursor.getColumnIndex(filePathColumn[0])
                val picturePath = cursor.getString(columnIndex)

                // The picked image is copied into a new file in the app's directory, so the user's
                // original is left unchanged.
                val imageFile = createImageFile()

                if (!resizeBitmap(picturePath, imageFile)) {
                    cursor.close()
                    showInvalidBitmapError()
                } else {
                    cursor.close()

                    val image = Image()
                    image.id = UUID.randomUUID().toString()
                    image.path = imageFile.path

                    image.reportId = reportId
                    if (section.galleryStateId != null) {
                        image.stateId = section.galleryStateId
                        report.images.add(image)
                    }

                    DaoHelper.session.imageDao.insertInTx(image)

                    adapter?.addImage(image)

                    backgroundImage.visibility = View.INVISIBLE
                }
            }
        }
    }

    /**
     * Called by the dispatcher only once READ_EXTERNAL_STORAGE is granted; EXTRA_LOCAL_ONLY asks
     * pickers to offer only content already on the device.
     */
    @NeedsPermission(READ_EXTERNAL_STORAGE)
    fun selectPicture() {

        val photoPickerIntent = Intent(Intent.ACTION_PICK)
        photoPickerIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true)

        photoPickerIntent.type = "image/*"
        startActivityForResult(photoPickerIntent, REQUEST_GALLERY)

    }

    @OnShowRationale(READ_EXTERNAL_STORAGE)
    fun showRationaleForCamera(request: PermissionRequest) {
        // Allow continues the permission request; Deny cancels it.
        AlertDialog.Builder(context)
                .setMessage(getString(R.string.permission_read_external))
                .setPositiveButton(R.string.button_allow,
                        { dialog, button -> request.proceed() })
                .setNegativeButton(R.string.button_deny,
                        { dialog, button -> request.cancel() })
                .show()
    }

    @OnPermissionDenied(READ_EXTERNAL_STORAGE)
    fun showDeniedForCamera() {
        Toasty.error(context, getString(R.string.permission_denied_storage)).show()
    }

    @OnNeverAskAgain(READ_EXTERNAL_STORAGE)
    fun showNeverAskForCamera() {
        Toasty.error(context, getString(R.string.permission_camera_never)).show()
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // Inflate the layout for this fragment
        return inflater?.inflate(R.layout.fragment_gallery, container, false)
    }

    /**
     * The capture intent targets a FileProvider content Uri, so every activity that can handle the
     * intent is granted write access to it before the camera starts.
     */
    fun grantUriPermissions(intent: Intent, uri: Uri) {
        // Grants write permission to all activities resolved for the camera
        val resInfoList = context.packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
        for (resolveInfo in resInfoList) {
            val packageName = resolveInfo.activityInfo.packageName
            context.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        }
    }

    fun revokeUriPermissions(intent: Intent, uri: Uri) {
        // Revokes permission to all activities resolved for the camera
        val mediaStorageIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // Resolves a fresh capture intent rather than using the intent parameter;
        // revokeUriPermission takes no package, so each pass of the loop revokes the same Uri.
        val resInfoList = context.packageManager.queryIntentActivities(mediaStorageIntent, PackageManager.MATCH_DEFAULT_ONLY)
        for (resolveInfo in resInfoList) {
            context.revokeUriPermission(uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }

    /**
     * Returns false and shows a dialog when the gallery is full; the check is equality, so a count
     * above maxImages is not caught.
     */
    private fun validateMaxImages(): Boolean {
        // Checks if the amount of images in the gallery has reached the max allowed
        if (this.adapter != null && this.adapter!!.itemCount == maxImages) {
            MaterialDialog.Builder(context)
                    .content(getString(R.string.max_images_error))
                    .positiveText(R.string.button_allow)
                    .show()
            return false
        } else {
            return true
        }
    }

    /**
     * Chooses the add controls from the two section flags: a speed dial for both sources, one
     * simple button for either, or no button.
     */
    private fun makeMenu() {
        if (section.isCameraEnabled && section.isGalleryEnabled) {

            // Setup fab speed dial for open camera or gallery actions
            fab_speed_dial.setMenuListener(object : SimpleMenuListenerAdapter() {
                override fun onPrepareMenu(navigationMenu: NavigationMenu): Boolean {
                    return true
                }

                override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
                    // Same limit check as validateMaxImages, done inline; the item is consumed
                    // even when the action is refused.
                    if(adapter != null && adapter!!.itemCount == maxImages) {
                        MaterialDialog.Builder(context)
                                .content(getString(R.string.max_images_error))
                                .positiveText(R.string.button_allow)
                                .show()
                        return true
                    } else {
                        if (menuItem.itemId == R.id.action_camera) {
                            takePicture()
                            return true
                        } else if (menuItem.itemId == R.id.action_gallery) {
                            selectImage()
                            return true
                        }
                    }

                    // Other menu items are not handled here.
                    return false
                }
            })
        } else if (section.isCameraEnabled) {
            // Should show only one button for the camera
            fab_speed_dial.visibility = View.GONE

            gallery_simple_fab.visibility = View.VISIBLE
            gallery_simple_fab.setImageDrawable(IconicsDrawable(context,
                    FontAwesome.Icon.faw_camera))

            gallery_simple_fab.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    if (validateMaxImages()) takePicture()
                }
            })
        } else if (section.isGalleryEnabled) {
            // Should show only one button for the gallery

            fab_speed_dial.visibility = View.GONE

            gallery_simple_fab.visibility = View.VISIBLE
            gallery_simple_fab.setImageDrawable(IconicsDrawable(context,
                    FontAwesome.Icon.faw_picture_o))

            gallery_simple_fab.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    if (validateMaxImages()) selectImage()
                }
            })
        } else {
            // Can't create images from the gallery
            // Show no fab buttons
            gallery_simple_fab.visibility = View.GONE
            fab_speed_dial.visibility = View.GONE
        }
    }

    private fun takePicture() {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

        // With no app able to capture, the tap does nothing and no message is shown.
        if (takePictureIntent.resolveActivity(context.packageManager) != null) {
            // Create the File where the photo should go
            var photoFile: File? = null
            try {
                photoFile = createImageFile()

            } catch (ex: IOException) {
                // Error occurred while creating the File
                Toasty.error(context, getString(R.string.photo_file_error)).show()
            }

            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The authority string has to match a FileProvider declared for the app, or
                // getUriForFile throws.
                val photoURI = FileProvider.getUriForFile(context,
                        "com.renvinix.echeckit.fileprovider",
                        photoFile)

                grantUriPermissions(takePictureIntent, photoURI)

                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE)
            }
        }
    }

    private fun selectImage() {
        // The dispatcher calls selectPicture at once if permission is already held; otherwise it
        // requests it, possibly showing the rationale first.
        GalleryFragmentPermissionsDispatcher.selectPictureWithCheck(this)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Read before makeMenu so the limit checks use the section's values; adapter is read only
        // when a button is tapped, after it exists.
        minImages = section.minImages
        maxImages = section.maxImages

        if (section.isEditable) {
            makeMenu()
        } else {
            fab_speed_dial.visibility = View.GONE
        }

        adapter = GalleryAdapter(context, this, section)
        galleryRecycler.adapter = adapter
        galleryRecycler.layoutManager = GridLayoutManager(context, 2)

        // With a gallery state, a filtered copy holding only that state's images is shown; without
        // one, the report's own list is handed to the adapter.
        var images = if (section.galleryStateId != null) {
            report.images.filter {
                it.stateId == section.galleryStateId
            }.toMutableList()
        } else {
            report.images
        }

        if (images.isNotEmpty()) {
            backgroundImage.visibility = View.INVISIBLE
        }

        Timber.d("Images size: " + images.size)

        adapter?.setImages(report, images)
    }
}
