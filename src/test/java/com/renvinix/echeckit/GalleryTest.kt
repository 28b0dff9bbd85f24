package com.renvinix.echeckit

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.app.Activity
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.support.media.ExifInterface
import android.support.v4.content.FileProvider
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.renvinix.echeckit.models.Section
import com.renvinix.echeckit.report.GalleryFragment
import com.renvinix.echeckit.report.ReportActivity
import com.renvinix.echeckit.utils.DaoHelper
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Base of the section tests: the seed user's new draft, opened in ReportActivity as the report list opens it. */
abstract class DraftHarness : Harness() {
    val app get() = RuntimeEnvironment.getApplication()
    private val opened = mutableListOf<ActivityController<out Activity>>()

    /** Closes the screens this test opened (the map stops its location updates). */
    @After
    fun closeScreens() = opened.forEach { it.pause().stop().destroy() }

    fun <T : Activity> start(type: Class<T>, intent: Intent?) = Robolectric.buildActivity(type, intent).setup().also { opened += it }.get()

    /** Logs in and taps the report list's create button; returns ReportActivity's intent. */
    fun newDraft(): Intent {
        val list = openMain(logIn())
        list.findViewById<View>(R.id.fab).performClick()
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION) // allowed before, so the map asks nothing
        return started(list).first { it.component?.className == ReportActivity::class.java.name }
    }

    /** Changes a stored section, as the server's configuration would. */
    fun section(id: String, change: (Section) -> Unit) = DaoHelper.session.sectionDao.load(id).apply(change).update()

    /** Opens the draft at its first page, the map. */
    fun open(intent: Intent) = start(ReportActivity::class.java, intent).apply { started(this) }

    /** The activities started since the last call, once the main looper has run. */
    fun started(activity: Activity): List<Intent> {
        shadowOf(Looper.getMainLooper()).idle()
        return generateSequence { shadowOf(activity).nextStartedActivityForResult }.map { it.intent }.toList()
    }
}

/** The gallery section (section "2" of the seed's draft state, its last page: camera, gallery, selection, max 5). */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GalleryTest : DraftHarness() {
    /** FileProvider keeps each authority's roots in a static cache: a new test's files live elsewhere. */
    @Before
    fun forgetFileProviderRoots() =
            (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()

    @Test
    fun cameraPhotoIsResizedRotatedStoredAndShownWithItsComment() {
        val activity = openGallery()
        assertEquals(listOf("Cámara", "Galería"), dialOptions(activity).keys.toList())
        takePhoto(activity, File(app.cacheDir, "notes.jpg").apply { writeText("not a picture") })
        assertEquals(app.getString(R.string.invalid_image_error), ShadowToast.getTextOfLatestToast())
        assertTrue(DaoHelper.session.imageDao.loadAll().isEmpty())
        takePhoto(activity, photo(2400, 1600, ExifInterface.ORIENTATION_ROTATE_90))

        val image = DaoHelper.session.imageDao.loadAll().single()
        assertEquals(activity.intent.getStringExtra("reportId") to "1", image.reportId to image.stateId)
        assertEquals(400 to 600, size(image.path)) // sampled down to 600x400, then turned upright
        assertEquals(View.INVISIBLE, gallery(activity).view!!.findViewById<View>(R.id.backgroundImage).visibility)

        row(activity, 0).findViewById<EditText>(R.id.gallety_comment).setText("Fachada")
        DaoHelper.session.imageDao.detachAll()
        assertEquals("Fachada", DaoHelper.session.imageDao.load(image.id).comment)
    }

    @Test
    fun galleryPickAsksForStorageAndStoresAResizedCopy() {
        val activity = openGallery()
        dialOptions(activity).getValue("Galería").performClick()
        answerPermission(activity, READ_EXTERNAL_STORAGE, false)
        assertEquals(app.getString(R.string.permission_denied_storage), ShadowToast.getTextOfLatestToast())
        assertEquals(emptyList<Intent>(), started(activity))

        // Once denied, the next tap explains why first; allowing asks again, and the grant opens the picker.
        dialOptions(activity).getValue("Galería").performClick()
        val rationale = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(app.getString(R.string.permission_read_external), shadowOf(rationale).message.toString())
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        answerPermission(activity, READ_EXTERNAL_STORAGE, true)
        pick(activity, File(app.cacheDir, "notes.jpg").apply { writeText("not a picture") })
        assertEquals(app.getString(R.string.invalid_image_error), ShadowToast.getTextOfLatestToast())
        assertTrue(DaoHelper.session.imageDao.loadAll().isEmpty())

        dialOptions(activity).getValue("Galería").performClick()
        pick(activity, photo(1600, 1200, ExifInterface.ORIENTATION_NORMAL))
        val image = DaoHelper.session.imageDao.loadAll().single()
        // A copy in the app's own folder: the picked picture is left as it was.
        assertEquals(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), File(image.path).parentFile)
        assertEquals(800 to 600, size(image.path))
        assertEquals(1, recycler(activity).adapter!!.itemCount)
    }

    @Test
    fun tapSelectsOneImageMaximumStopsPhotosAndDeleteRemovesFileAndRow() {
        val activity = openGallery { it.config["max_images"] = 2.0 }
        takePhoto(activity, photo(800, 600, ExifInterface.ORIENTATION_NORMAL))
        takePhoto(activity, photo(800, 600, ExifInterface.ORIENTATION_NORMAL))
        val (first, second) = DaoHelper.session.imageDao.loadAll()

        row(activity, 0).findViewById<View>(R.id.imageView).performClick()
        row(activity, 1).findViewById<View>(R.id.imageView).performClick()
        DaoHelper.session.imageDao.detachAll()
        assertEquals(listOf(false, true), listOf(first.id, second.id).map { DaoHelper.session.imageDao.load(it).selected })

        dialOptions(activity).getValue("Cámara").performClick()
        assertEquals(emptyList<Intent>(), started(activity))
        assertEquals(app.getString(R.string.max_images_error), (ShadowDialog.getLatestDialog() as MaterialDialog).contentView!!.text.toString())
        // The camera's own button (gallery switched off) stops there too.
        section("2") { it.config["gallery_enabled"] = false }
        val cameraOnly = openAtGallery(activity.intent)
        gallery(cameraOnly).view!!.findViewById<View>(R.id.gallery_simple_fab).performClick()
        assertEquals(emptyList<Intent>(), started(cameraOnly))

        val removed = row(activity, 0)
        removed.findViewById<View>(R.id.delete_image).performClick()
        removed.findViewById<View>(R.id.delete_image).performClick() // a quick second tap, a second dialog
        assertTrue(File(first.path).exists()) // it asks first
        ShadowDialog.getShownDialogs().takeLast(2).forEach { (it as MaterialDialog).getActionButton(DialogAction.POSITIVE).performClick() }
        removed.findViewById<View>(R.id.imageView).performClick() // tapped as it goes
        waitUntil("the row to go") { recycler(activity).adapter!!.itemCount == 1 }
        assertFalse(File(first.path).exists())
        assertEquals(listOf(second.id), DaoHelper.session.imageDao.loadAll().map { it.id })
        // The selected image moved up a row and stays the selection: a tap on it changes nothing.
        row(activity, 0).findViewById<View>(R.id.imageView).performClick()
        assertTrue(DaoHelper.session.imageDao.load(second.id).selected)
    }

    @Test
    fun buttonsFollowTheSectionsCameraAndGallerySwitches() {
        val intent = openGallery().intent
        // The gallery's own button asks for storage first, as the speed dial does.
        section("2") { it.config["camera_enabled"] = false }
        val asking = openAtGallery(intent)
        gallery(asking).view!!.findViewById<View>(R.id.gallery_simple_fab).performClick()
        answerPermission(asking, READ_EXTERNAL_STORAGE, true)
        assertEquals(listOf(Intent.ACTION_PICK), started(asking).map { it.action })
        for ((camera, gallery, action) in listOf(Triple(true, false, MediaStore.ACTION_IMAGE_CAPTURE),
                Triple(false, true, Intent.ACTION_PICK), Triple(false, false, null))) {
            section("2") { it.config["camera_enabled"] = camera; it.config["gallery_enabled"] = gallery }
            val activity = openAtGallery(intent)
            assertEquals(View.GONE, gallery(activity).view!!.findViewById<View>(R.id.fab_speed_dial).visibility)
            val fab = gallery(activity).view!!.findViewById<View>(R.id.gallery_simple_fab)
            assertEquals(if (action == null) View.GONE else View.VISIBLE, fab.visibility)
            fab.performClick()
            assertEquals(listOfNotNull(action), started(activity).map { it.action })
        }
    }

    /** A draft on a device with a camera app, opened at the gallery page. */
    private fun openGallery(change: (Section) -> Unit = {}): ReportActivity {
        val intent = newDraft()
        section("2", change)
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE),
                ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera.app"; name = "Camera" } })
        return openAtGallery(intent)
    }

    /** Opens the draft and pages past the map to the gallery, once the map has a commune (as its picker sets it). */
    private fun openAtGallery(intent: Intent) = open(intent).apply {
        selectedCommune = "Providencia"
        findViewById<ViewPager>(R.id.container).currentItem = 2
        assertEquals("Fotografías", supportActionBar!!.title)
    }

    private fun gallery(activity: ReportActivity) = activity.supportFragmentManager.fragments.filterIsInstance<GalleryFragment>().single()

    private fun size(path: String) = BitmapFactory.Options().apply { inJustDecodeBounds = true; BitmapFactory.decodeFile(path, this) }
            .let { it.outWidth to it.outHeight }

    private fun recycler(activity: ReportActivity) = gallery(activity).view!!.findViewById<RecyclerView>(R.id.galleryRecycler)

    private fun row(activity: ReportActivity, position: Int): View {
        waitUntil("row $position") { recycler(activity).findViewHolderForAdapterPosition(position) != null }
        return recycler(activity).findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** Opens the speed dial and returns its mini buttons by label. */
    private fun dialOptions(activity: ReportActivity): Map<String, View> {
        val dial = gallery(activity).view!!.findViewById<ViewGroup>(R.id.fab_speed_dial)
        dial.getChildAt(1).performClick()
        val rows = dial.getChildAt(0) as ViewGroup
        return (0 until rows.childCount).map { rows.getChildAt(it) as ViewGroup }
                .associate { (it.getChildAt(0) as TextView).text.toString() to it.getChildAt(1) }
    }

    /** Answers the system's permission dialog as the user does; after a denial the device asks for a rationale next time. */
    private fun answerPermission(activity: Activity, permission: String, grant: Boolean) {
        val dialog = started(activity).single()
        assertEquals(listOf(permission), dialog.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!.toList())
        if (grant) shadowOf(app).grantPermissions(permission) else shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(permission, true)
        shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, arrayOf(permission))
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, intArrayOf(if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED)))
    }

    /** A JPEG as a device camera writes it, with its EXIF orientation. */
    private fun photo(width: Int, height: Int, orientation: Int): File {
        val file = File.createTempFile("photo", ".jpg", app.cacheDir)
        file.outputStream().use { Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        ExifInterface(file.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, orientation.toString()); saveAttributes() }
        return file
    }

    /** Taps the camera, then plays the camera app: writes the photo where the app's FileProvider URI points and returns OK. */
    private fun takePhoto(activity: ReportActivity, photo: File) {
        dialOptions(activity).getValue("Cámara").performClick()
        val camera = started(activity).single()
        val uri = camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("com.renvinix.echeckit.fileprovider", uri.authority)
        activity.contentResolver.openOutputStream(uri)!!.use { photo.inputStream().copyTo(it) }
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null)
    }

    /** Plays the picker: the picture is saved in the device's media store, and its URI is picked. */
    private fun pick(activity: ReportActivity, picture: File) {
        val picker = started(activity).single()
        assertEquals("image/*", picker.type)
        val uri = activity.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, picture.name); put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg") })!!
        activity.contentResolver.openOutputStream(uri)!!.use { picture.inputStream().copyTo(it) }
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(uri))
    }
}
