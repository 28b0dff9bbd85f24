/*
 * Drives the report screen's first page, the map, on a new draft whose section "3" config each
 * test changes before opening. It checks how the address, commune and region fields fill from a
 * last known fix, simulated location updates, manual searches and map pans, and what ends up in
 * the stored report. Two shadows installed by @Config stand in for the device: a geocoder that
 * matches a shared list of places by coordinates within 0.001 degrees or by a substring of the
 * first address line, and a location manager that refuses its last fix without the fine location
 * permission. Address lookups run as AsyncTasks behind a debounce, so tests advance the main
 * looper in 250 ms steps before reading the fields.
 */
package com.renvinix.echeckit

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Activity
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SwitchCompat
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.renvinix.echeckit.dataparts.SearchableTableActivity
import com.renvinix.echeckit.models.Report
import com.renvinix.echeckit.models.Section
import com.renvinix.echeckit.report.MapFragment
import com.renvinix.echeckit.report.ReportActivity
import com.renvinix.echeckit.utils.DaoHelper
import java.time.Duration
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLocationManager
import org.robolectric.shadows.ShadowPausedAsyncTask
import org.robolectric.shadows.ShadowToast

/**
 * The location section (section "3" of the seed's draft state, its first page: initial location, manual
 * address, commune required, which the pages after it need).
 */
@Config(shadows = [LocationTest.DeviceGeocoder::class, LocationTest.DeviceLocationManager::class])
class LocationTest : DraftHarness() {
    private val locationManager get() = shadowOf(app.getSystemService(LocationManager::class.java))

    @Before
    fun knownPlaces() {
        // The list lives in a companion object that outlives a test, so it is emptied before
        // refilling.
        DeviceGeocoder.places.clear()
        // Every place gets adminArea "Metropolitana" from place(), which is what the region field
        // shows.
        DeviceGeocoder.places += listOf(place("Av. Providencia 1234", "Providencia", -33.4263, -70.6200),
                place("Huérfanos 500", "Santiago", -33.4378, -70.6504),
                place("Av. Apoquindo 3000", "Las Condes", -33.4170, -70.6010))
    }

    @Test
    fun lastFixAndFusedUpdatesFillTheAddressAndSaveStoresIt() {
        // Without a required commune: the commune picker resets the last known Location in place, and Robolectric's
        // LocationManager hands out its own object (a device hands out a copy).
        val activity = openMap {
            it.config["address_commune_required"] = false
            // Runs inside openMap's change, so the fix is stored before the screen opens and reads
            // it; newDraft already granted the permission the shadow checks.
            locationManager.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(-33.4263, -70.6200))
        }
        val view = map(activity).view!!
        // The fix sits exactly on the Providencia place, well inside the geocoder's 0.001 degree
        // window.
        settle("the address of the last fix") { view.text(R.id.addressTextView) == "Av. Providencia 1234" }
        // The camera is moved to the fix itself, not to the geocoded place.
        assertEquals(-33.4263, googleMap(activity).cameraPosition.target.latitude, 1e-9)
        assertEquals("Providencia", view.text(R.id.communeText))
        assertEquals("Metropolitana", view.text(R.id.regionText))

        // Delivered to the listeners the fragment registered; the new point matches the Santiago
        // place.
        locationManager.simulateLocation(fix(-33.4378, -70.6504))
        settle("the address of the new fix") { view.text(R.id.addressTextView) == "Huérfanos 500" }
        view.findViewById<EditText>(R.id.referenceEditText).setText("Portón verde")
        view.findViewById<View>(R.id.saveLocationButton).performClick()

        // With is_initial_location left as the seed has it, the saved location is read with true.
        val saved = stored(activity).getLocation(true)
        assertEquals(listOf("Huérfanos 500", "Santiago", "Portón verde"), listOf(saved.address, saved.commune, saved.reference))
        assertEquals(-33.4378, saved.latitude, 1e-9)
        // After saving, the button hides and the fields lock, so the saved location can no longer
        // be edited here.
        assertEquals(View.GONE, view.findViewById<View>(R.id.saveLocationButton).visibility)
        assertFalse(view.findViewById<View>(R.id.referenceEditText).isEnabled)
        assertFalse(view.findViewById<View>(R.id.automaticAddressSwitch).isEnabled)
        assertEquals(emptyList<Any>(), locationManager.locationUpdateListeners) // no later fix moves the saved location
    }

    @Test
    fun manualAddressIsSearchedAndBlankOrUnknownAddressesAreRefused() {
        val activity = openMap()
        val view = map(activity).view!!
        val switch = view.findViewById<SwitchCompat>(R.id.automaticAddressSwitch)
        assertEquals(View.VISIBLE, switch.visibility)
        view.findViewById<EditText>(R.id.referenceEditText).setText("Frente a la plaza")
        // Switching to manual entry looks up the map centre; no known place is near it, so the
        // field shows the no-address text.
        switch.performClick()
        val address = view.findViewById<EditText>(R.id.addressEditText)
        settle("the map centre to be looked up") { address.text.toString() == "Sin dirección" }
        assertEquals(View.VISIBLE, address.visibility)

        // A blank query is refused before any lookup, so the toast is already there without
        // settling.
        address.setText(" ")
        address.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        assertEquals("Debes ingresar una dirección", ShadowToast.getTextOfLatestToast())
        // Not a substring of any stored address line, so the name search returns nothing and the
        // failure toast follows.
        address.setText("Calle Inexistente 1")
        address.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        settle("the search to fail") { ShadowToast.getTextOfLatestToast() == "No se pudo encontrar la dirección buscada" }

        // Found as a substring of "Av. Apoquindo 3000", so the field gets the full line and the
        // camera moves to that place.
        address.setText("Apoquindo 3000")
        address.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        settle("the found place") { address.text.toString() == "Av. Apoquindo 3000" }
        assertEquals(-33.4170, googleMap(activity).cameraPosition.target.latitude, 1e-9)
        assertEquals("Las Condes", view.text(R.id.communeText))
        view.findViewById<View>(R.id.saveLocationButton).performClick()
        // Loaded without detachAll, so this is the cached instance the screens hold, not a fresh
        // database read.
        val kept = DaoHelper.session.reportDao.load(activity.intent.getStringExtra("reportId")) // the screens' report, saved at the end
        // Lands on the Providencia place, so a lookup would find an address; the saved one must
        // still be kept.
        pan(activity, -33.4263, -70.6200) // the user drags the map after saving
        assertEquals("Av. Apoquindo 3000", kept.getLocation(true).address)
        // stored() detaches first, so this reads what the database really holds.
        val saved = stored(activity).getLocation(true)
        assertEquals(listOf("Av. Apoquindo 3000", "Las Condes", "Frente a la plaza"), listOf(saved.address, saved.commune, saved.reference))
    }

    @Test
    fun requiredCommuneIsPickedFromTheListBeforeLeavingAndSavedAsFinalLocation() {
        val activity = openMap {
            it.config["is_initial_location"] = false
            shadowOf(app).denyPermissions(ACCESS_FINE_LOCATION) // the first launch, before the map asks for it
        }
        val pager = activity.findViewById<ViewPager>(R.id.container)
        // Paging forward with no commune is refused: the pager stays on the map and a dialog
        // explains why.
        pager.currentItem = 1
        assertEquals(0, pager.currentItem)
        assertEquals("Debe seleccionar comuna para continuar", (ShadowDialog.getLatestDialog() as MaterialDialog).contentView!!.text.toString())

        val commune = map(activity).view!!.findViewById<EditText>(R.id.communeText)
        // The tap starts SearchableTableActivity for a result; the test builds that screen itself
        // from the started intent.
        commune.performClick()
        val list = started(activity).single()
        assertEquals(SearchableTableActivity::class.java.name, list.component!!.className)
        val picker = start(SearchableTableActivity::class.java, list)
        val rows = picker.findViewById<RecyclerView>(R.id.searchable_recycler)
        // The commune rows appear only after the main looper runs, so the test waits for them.
        waitUntil("the communes") { rows.childCount > 0 }
        (0 until rows.childCount).map { rows.getChildAt(it) }.single { it.findViewById<TextView>(R.id.searchable_selectable_item).text == "Ñuñoa" }
                .findViewById<View>(R.id.searchable_selectable_row).performClick()
        // Hands the picker's result back to the report screen as the system would.
        shadowOf(activity).receiveResult(list, Activity.RESULT_OK, shadowOf(picker).resultIntent)
        assertEquals("Ñuñoa", commune.text.toString())
        pan(activity, -33.4500, -70.5500) // the user pans to a place it has no address for

        // With a commune set, the same page change now goes through.
        pager.currentItem = 1
        assertEquals(1, pager.currentItem)
        pager.currentItem = 0
        map(activity).view!!.findViewById<View>(R.id.saveLocationButton).performClick()
        val saved = stored(activity)
        // With is_initial_location false nothing goes under true; the commune is saved under false
        // even though the pan found no address.
        assertNull(saved.getLocation(true))
        assertEquals("Ñuñoa", saved.getLocation(false).commune)
    }

    @Test
    fun aFailedLookupAnsweredAfterTheScreenClosedIsDropped() {
        val intent = newDraft()
        val lookups = mutableListOf<Runnable>()
        // Queues AsyncTask work instead of running it, so the lookup can be finished after the
        // screen is gone.
        ShadowPausedAsyncTask.overrideExecutor { lookups += it }
        val screen = Robolectric.buildActivity(ReportActivity::class.java, intent).setup()
        map(screen.get()).view!!.findViewById<View>(R.id.automaticAddressSwitch).performClick() // looks up the map centre
        // 250 ms passes the debounce, so exactly one lookup is queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
        screen.pause().stop().destroy()
        // single() also fails if the switch queued no lookup or more than one.
        lookups.single().run()
        // Delivers the lookup's answer to the destroyed screen; the test passes if that throws
        // nothing.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The device's geocoder, the same for every Geocoder the app makes: the places it knows, by coordinates or by name. */
    @Implements(Geocoder::class)
    class DeviceGeocoder {
        companion object {
            /**
             * Shared by every shadow instance, so all Geocoders the app makes see the same places.
             */
            val places = mutableListOf<Address>()
        }

        /**
         * Both coordinates must fall within 0.001 degrees; the pan to -33.4500, -70.5500 is more
         * than 0.02 degrees from every place, so it gets no address.
         */
        @Implementation
        fun getFromLocation(latitude: Double, longitude: Double, max: Int) =
                places.filter { Math.abs(it.latitude - latitude) < 0.001 && Math.abs(it.longitude - longitude) < 0.001 }.take(max)

        /**
         * A case-sensitive substring match on the first address line only.
         */
        @Implementation
        fun getFromLocationName(name: String, max: Int) = places.filter { it.getAddressLine(0).contains(name) }.take(max)
    }

    /** The device's LocationManager: it hands its last fix only to an app allowed the location. */
    @Implements(LocationManager::class)
    class DeviceLocationManager : ShadowLocationManager() {
        @Implementation
        override fun getLastKnownLocation(provider: String?): Location? {
            // This throws rather than returning null; the commune test denies the permission to
            // reach this branch.
            if (RuntimeEnvironment.getApplication().checkSelfPermission(ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                throw SecurityException("$provider location provider requires ACCESS_FINE_LOCATION")
            }
            // With the permission granted, this returns Robolectric's stored Location object.
            return super.getLastKnownLocation(provider)
        }
    }

    private fun place(line: String, commune: String, latitude: Double, longitude: Double) = Address(Locale("es", "CL")).apply {
        setAddressLine(0, line); locality = commune; adminArea = "Metropolitana"; this.latitude = latitude; this.longitude = longitude
    }

    private fun fix(latitude: Double, longitude: Double) = Location(LocationManager.GPS_PROVIDER).apply {
        this.latitude = latitude; this.longitude = longitude; time = System.currentTimeMillis(); accuracy = 5f
    }

    /** Moves the map's centre as the user's finger does, with the geocoder answering at once. */
    private fun pan(activity: ReportActivity, latitude: Double, longitude: Double) {
        // Runs each AsyncTask at once on the calling thread, and stays in force for the rest of
        // the test.
        ShadowPausedAsyncTask.overrideExecutor { it.run() }
        googleMap(activity).moveCamera(CameraUpdateFactory.newCameraPosition(
                CameraPosition.Builder().target(LatLng(latitude, longitude)).zoom(15f).build()))
        // 250 ms is longer than the 200 ms debounce, so the lookup for the new centre runs before
        // this returns.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
    }

    /** Lets the 200 ms address debounce pass while waiting for the geocoder's answer. */
    private fun settle(what: String, done: () -> Boolean) =
        waitUntil(what) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250)); done() }

    /** A new draft with its map section changed by [change], opened at it. */
    private fun openMap(change: (Section) -> Unit = {}): ReportActivity {
        val intent = newDraft()
        // The change is applied to the stored section before the screen opens, so the map page
        // reads the changed config.
        section("3", change)
        return open(intent)
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * single() fails if the pager holds no MapFragment or more than one.
     */
    private fun map(activity: ReportActivity) = activity.supportFragmentManager.fragments.filterIsInstance<MapFragment>().single()

    private fun googleMap(activity: ReportActivity): GoogleMap {
        var map: GoogleMap? = null
        (map(activity).childFragmentManager.findFragmentById(R.id.map_container) as SupportMapFragment).getMapAsync { map = it }
        // getMapAsync answers through the main looper, so the loop idles it until the callback has
        // fired.
        waitUntil("the map") { map != null }
        return map!!
    }

    /** The report as stored in the database. */
    private fun stored(activity: ReportActivity): Report =
            DaoHelper.session.reportDao.run { detachAll(); load(activity.intent.getStringExtra("reportId")) }
}
