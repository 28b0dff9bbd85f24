/*
 * Lets the user pick, view and save the location of a report on a Google map, with the address
 * found by geocoding. If the report already holds a location for this section, the fragment shows
 * it with a marker and stays read-only. Otherwise, once the map is ready and fine-location
 * permission is granted, it centers on the last known fix and connects a Google API client that
 * streams fused location updates into reportLocation. Each new position, or each camera move in
 * manual mode, is reverse-geocoded after a 200 ms debounce by GetAddressTask, and typed addresses
 * are forward-geocoded by GetCoordinatesTask; both report back through the AddressListener
 * callbacks. The save button writes reportLocation into the report, persists it and locks the
 * screen, while onResume, onPause and SectionSelectEvent start or stop updates only while
 * hasPermissions and isRequesting are both true.
 */
package com.renvinix.echeckit.report

import android.Manifest
import android.app.Activity.RESULT_OK
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Address
import android.location.Criteria
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.support.design.widget.FloatingActionButton
import android.support.v4.content.ContextCompat
import android.support.v7.widget.SwitchCompat
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.renvinix.echeckit.R
import com.renvinix.echeckit.dataparts.SearchableTableActivity
import com.renvinix.echeckit.events.SectionSelectEvent
import com.renvinix.echeckit.interfaces.AddressListener
import com.renvinix.echeckit.models.Report
import com.renvinix.echeckit.utils.DaoHelper
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationListener
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.mikepenz.iconics.view.IconicsImageView
import es.dmoral.toasty.Toasty
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.HashMap
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import permissions.dispatcher.NeedsPermission
import permissions.dispatcher.OnNeverAskAgain
import permissions.dispatcher.OnPermissionDenied
import permissions.dispatcher.OnShowRationale
import permissions.dispatcher.PermissionRequest
import permissions.dispatcher.RuntimePermissions

/**
 * The annotation makes the permissions dispatcher library generate
 * MapFragmentPermissionsDispatcher, which is used below for initializeMapWithCheck and
 * onRequestPermissionsResult.
 */
@RuntimePermissions
class MapFragment : SectionFragment(), OnMapReadyCallback, AddressListener, GoogleApiClient.ConnectionCallbacks, LocationListener, GoogleMap.OnCameraMoveListener {
    /**
     * Set in onMapReady. centerMap and onCameraMove dereference it with !!, so they rely on
     * running only after the map is ready.
     */
    private var mGoogleMap: GoogleMap? = null
    /**
     * Built in onCreateView only when no saved location exists, so it stays null for read-only
     * reports; every use goes through a safe call or the fused API.
     */
    private var mGoogleApiClient: GoogleApiClient? = null
    /**
     * Becomes true in onConnected and false after a save; onResume and onSectionSelectEvent
     * restart updates only while it is true.
     */
    private var isRequesting: Boolean = false
    private var hadLocation: Boolean = false //if contains a previous location set
    private var hasLocation: Boolean = false //if the device has a location
    /**
     * Set when initializeMap runs, which the generated dispatcher allows only after the permission
     * is granted.
     */
    private var hasPermissions: Boolean = false
    /**
     * Request code passed to SearchableTableActivity in setCommuneOffline and matched in
     * onActivityResult.
     */
    private val RESULT_REQUEST_CODE: Int = 1
    private var reportLocation = Report.Location()//holds the location we'll save, lat long and address
    /**
     * When true, the camera target drives the address lookups and onLocationChanged ignores GPS
     * fixes; tapping the commune field also sets it.
     */
    private var manualAddress: Boolean = false
    /**
     * mHandler and mRunnable together debounce address lookups in refreshAddress; only one lookup
     * is pending at a time.
     */
    private var mHandler: Handler? = null
    private var mRunnable: Runnable? = null
    /**
     * Only the marker added on save is held here, so switching back to automatic can remove it;
     * the marker added in onMapReady is not kept.
     */
    private var marker: Marker? = null
    private var reportAct: ReportActivity? = null
    /**
     * While manual mode is on, this keeps the automatic location so it can be restored when the
     * switch is turned back on.
     */
    private var lastLocation = Report.Location()
    /**
     * Set after a commune is picked from the list; afterwards address errors leave the commune
     * alone and setSelectionCommune stops prompting.
     */
    private var isSelectedCommune: Boolean = false
    /**
     * Progress dialog shown during a forward geocode and dismissed by onCoordinatesReceived or
     * onCoordinatesError.
     */
    private var dialog: Dialog? = null

    /**
     * Every camera movement in manual mode schedules a lookup of the new center; the debounce in
     * refreshAddress means only the position where movement pauses is geocoded.
     */
    override fun onCameraMove() {
        if (manualAddress) {
            val latLng = mGoogleMap!!.cameraPosition.target
            refreshAddress(latLng)
        }
    }

    /**
     * In manual mode the user controls the camera, so neither centering nor lookup happens here.
     */
    private fun centerMapAndRefreshAddress(location: LatLng?) {
        if (!manualAddress) {
            centerMap(location)
            if (null != location) {
                refreshAddress(LatLng(location.latitude, location.longitude))
            }
        }
    }

    /**
     * Moves instantly, with no animation, to zoom level 15 at the given point; a null location
     * does nothing.
     */
    private fun centerMap(location: LatLng?) {
        if (null != location) {
            val cameraPosition = CameraPosition.Builder().target(LatLng(location.latitude, location.longitude)).zoom(15f).build()
            mGoogleMap!!.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition))
        }
    }

    /**
     * Called through initializeMapWithCheck, so it runs only with the permission granted. The last
     * known location comes from the best provider with enabledOnly false, so a disabled provider
     * may be chosen. connect() later triggers onConnected, which starts the update stream.
     */
    @NeedsPermission(Manifest.permission.ACCESS_FINE_LOCATION)
    fun initializeMap() {
        hasPermissions = true
        mGoogleMap?.isMyLocationEnabled = true

        val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val criteria = Criteria()
        val location = lm.getLastKnownLocation(lm.getBestProvider(criteria, false))

        if (location != null) {
            centerMapAndRefreshAddress(LatLng(location.latitude, location.longitude))
            hasLocation = true
        }

        mGoogleApiClient?.connect()
    }

    /**
     * Calls reset on the last known Location returned by the best provider, when one exists;
     * setSelectionCommune calls it only after checking the permission itself.
     */
    @NeedsPermission(Manifest.permission.ACCESS_FINE_LOCATION)
    fun resetLocation(){
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val criteria = Criteria()
        val location = lm.getLastKnownLocation(lm.getBestProvider(criteria, false))
        location?.reset()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // NOTE: delegate the permission handling to generated method
        MapFragmentPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults)
    }

    /**
     * With the permissions dispatcher library, proceed() sends the system permission request again
     * and cancel() leads to the denied handler below.
     */
    @OnShowRationale(Manifest.permission.ACCESS_FINE_LOCATION)
    internal fun showRationaleForLocation(request: PermissionRequest) {
        // NOTE: Show a rationale to explain why the permission is needed, e.g. with a dialog.
        // Call proceed() or cancel() on the provided PermissionRequest to continue or abort
        MaterialDialog.Builder(context)
                .content(R.string.permission_location_rationale)
                .positiveText(R.string.button_allow)
                .negativeText(R.string.button_deny)
                .onPositive { _, _ -> request.proceed() }
                .onNegative { _, _ -> request.cancel() }
                .show()
    }

    @OnPermissionDenied(Manifest.permission.ACCESS_FINE_LOCATION)
    internal fun showDeniedForCamera() {
        // NOTE: Show a message indicating that the permission was denied, e.g. with a Toast.
        Toasty.error(context, getString(R.string.permission_location_denied)).show()
    }

    @OnNeverAskAgain(Manifest.permission.ACCESS_FINE_LOCATION)
    internal fun showNeverAskForCamera() {
        // NOTE: Show a message indicating that the permission was denied and the user should enable the permission
        // in the settings.
        Toasty.error(context, getString(R.string.permission_location_neverask)).show()
    }


    /**
     * report and section come from SectionFragment. A non-null location for this section's
     * isInitialLocation flag makes the screen read-only; otherwise editing starts from an empty
     * Report.Location.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (null != report.getLocation(section.isInitialLocation)) {
            hadLocation = true
            reportLocation = report.getLocation(section.isInitialLocation)
        } else {
            reportLocation = Report.Location()
        }
    }

    /**
     * The map is nested through the child fragment manager, and getMapAsync calls onMapReady
     * later. Without a saved location the API client is built here but not connected;
     * initializeMap connects it once permission is held.
     */
    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        reportAct = activity as ReportActivity

        val rootView = inflater!!.inflate(R.layout.fragment_map, container, false)

        val fm = childFragmentManager
        val fragment = SupportMapFragment.newInstance()
        fragment.getMapAsync(this)
        fm.beginTransaction().replace(R.id.map_container, fragment).commit()

        if (!hadLocation) {
            mGoogleApiClient = GoogleApiClient.Builder(context)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .build()
        }

        return rootView
    }

    /**
     * Clearing focus first keeps the field from immediately bringing the keyboard back.
     */
    private fun hideKeyboard(element: EditText) {
        element.clearFocus()
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(element.windowToken, 0)
    }

    private fun showKeyboard(element: EditText) {
        element.requestFocus()
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(element, InputMethodManager.SHOW_IMPLICIT)
    }

    /**
     * A blank query shows an error and starts nothing; otherwise the keyboard is hidden, the
     * forward geocode starts, and a progress dialog is shown until a callback dismisses it.
     */
    private fun searchAddress(address: String) {
        if (address.isBlank()) {
            Toasty.error(context, "Debes ingresar una dirección").show()
        } else {
            hideKeyboard(view.findViewById<EditText>(R.id.addressEditText))

            // The task is started before the dialog is assigned, but onPostExecute runs on the
            // main thread after this method returns, so the callbacks always find the dialog set.
            GetCoordinatesTask(context, this).execute(address)
                dialog = MaterialDialog.Builder(context)
                        .title("Buscando")
                        .content("Por favor espera un momento...")
                        .progress(true, 0).build()
                dialog?.show()

        }
    }

    /**
     * Only non-blank locality and adminArea values overwrite the commune and region, so a partial
     * result keeps earlier values. Coordinates are always copied. In automatic mode the caller
     * stores the address text, so it is written here only in manual mode.
     */
    private fun setAddressFields(address: Address) {
        if (address.locality != null && !address.locality.isBlank()) {
            view.findViewById<EditText>(R.id.communeText).setText(address.locality)
            reportLocation.commune = address.locality
        }
        if (address.adminArea != null && !address.adminArea.isBlank()) {
            view.findViewById<EditText>(R.id.regionText).setText(address.adminArea)
            reportLocation.region = address.adminArea
        }

        reportLocation.latitude = address.latitude
        reportLocation.longitude = address.longitude
        if (manualAddress) {
            reportLocation.address = view.findViewById<EditText>(R.id.addressEditText).text.toString()
        }
        // Copies the commune from the field rather than from the Address, so the host sees
        // whatever the field shows, including an earlier value.
        reportAct?.selectedCommune = view.findViewById<EditText>(R.id.communeText).text.toString()

    }

    /**
     * The switch is checked for automatic mode and unchecked for manual mode. Leaving automatic
     * mode stores the current location in lastLocation and starts an empty one that keeps the
     * reference; returning restores lastLocation and re-runs the permission-guarded initializeMap.
     */
    private fun setManualAddressSwitchListener() {
        view.findViewById<SwitchCompat>(R.id.automaticAddressSwitch).setOnCheckedChangeListener { buttonView, isChecked ->
            manualAddress = !isChecked
            view.findViewById<EditText>(R.id.addressEditText).visibility = if (isChecked) View.INVISIBLE else View.VISIBLE
            if (isChecked) {

                view.findViewById<EditText>(R.id.regionText).isEnabled = false
                view.findViewById<EditText>(R.id.communeText).isEnabled = false
                view.findViewById<IconicsImageView>(R.id.mapMarker).visibility = View.INVISIBLE
                // Restores the automatic location kept when manual mode was entered, with the
                // reference typed meanwhile. This is a plain reference assignment, so both fields
                // point to the same object afterwards.
                lastLocation.reference = reportLocation.reference
                reportLocation = lastLocation
                hideKeyboard(view.findViewById(R.id.addressEditText))

                if (null != marker) {
                    marker?.remove()
                }

                marker = null

                // Without a GPS fix the restored location has no position worth centering on, so
                // only placeholder region and commune texts are shown.
                if (hasLocation) {
                    centerMap(LatLng(lastLocation.latitude, lastLocation.longitude))
                    view.findViewById<EditText>(R.id.regionText).setText(if (lastLocation.region != null && !lastLocation.region.isBlank()) lastLocation.region else "Sin región")
                    view.findViewById<EditText>(R.id.communeText).setText(if (lastLocation.commune != null && !lastLocation.commune.isBlank()) lastLocation.commune else "Sin comuna")
                } else {
                    view.findViewById<EditText>(R.id.regionText).setText("Sin región")
                    view.findViewById<EditText>(R.id.communeText).setText("Sin comuna ")

                }

                // Runs initializeMap again, which recenters on the last known location and calls
                // connect on the client again.
                MapFragmentPermissionsDispatcher.initializeMapWithCheck(this)
            } else {
                view.findViewById<EditText>(R.id.regionText).isEnabled = true
                view.findViewById<EditText>(R.id.communeText).isEnabled = true
                view.findViewById<IconicsImageView>(R.id.mapMarker).visibility = View.VISIBLE
                //keep the automatic location to restore it when leaving manual address
                lastLocation = reportLocation
                // An empty Report.Location keeps manual results from mixing with the automatic
                // fix's time, accuracy, altitude and provider.
                reportLocation = Report.Location()
                reportLocation.reference = lastLocation.reference
                // Fills the editable field with the address shown so far, so the user can correct
                // it instead of retyping it.
                view.findViewById<EditText>(R.id.addressEditText).setText(view.findViewById<TextView>(R.id.addressTextView).text)

                // Cancels a lookup queued by automatic updates so it cannot overwrite the manual
                // address.
                if (null != mRunnable && null != mHandler) {
                    mHandler!!.removeCallbacks(mRunnable)
                }

                // manualAddress is already true here, so this looks up the current camera target
                // at once.
                onCameraMove()

            }
            view.findViewById<TextView>(R.id.addressTextView).visibility = if (isChecked) View.VISIBLE else View.INVISIBLE
            view.findViewById<EditText>(R.id.addressEditText).isEnabled = !isChecked

        }

        // Runs once when the listener is installed, not on each toggle.
        reportAct?.selectedCommune = view.findViewById<EditText>(R.id.communeText).text.toString()

    }

    /**
     * The parameter named view shadows the fragment property, so this.view is used for the
     * inflated layout. The fields are filled from reportLocation before the listeners that edit it
     * are attached.
     */
    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        if (reportLocation.reference != null) {
            this.view.findViewById<EditText>(R.id.referenceEditText).setText(reportLocation.reference)
        }

        if (reportLocation.address != null) {
            this.view.findViewById<TextView>(R.id.addressTextView).text = reportLocation.address
        }

        if (reportLocation.region != null) {
            this.view.findViewById<EditText>(R.id.regionText).setText(reportLocation.region)
        }

        if (reportLocation.commune != null) {
            this.view.findViewById<EditText>(R.id.communeText).setText(reportLocation.commune)
        }

        if (hadLocation) {
            disableEditing()
        } else {

            // The config value is cast to Boolean, so the switch and its listener are installed
            // only when the key exists and is true.
            if (section.config.containsKey("manual_address_enabled") && section.config["manual_address_enabled"] as Boolean) {
                this.view.findViewById<SwitchCompat>(R.id.automaticAddressSwitch).visibility = View.VISIBLE
                setManualAddressSwitchListener()
            }

            this.view.findViewById<FloatingActionButton>(R.id.saveLocationButton).setOnClickListener {

                // Si no se ingresó dirección y es necesaria mostrar mensaje y no continuar.
                var communeRequired: Boolean = false
                if (section.config.containsKey("address_commune_required")) {
                    communeRequired = section.config["address_commune_required"] as Boolean
                }

                // The error appears only for a new location when no commune is required. For
                // example, with the config key absent communeRequired stays false, so an isNew
                // location is refused, while a required commune lets the save go ahead even when
                // isNew is true.
                if (reportLocation.isNew && !communeRequired) {
                    Toasty.error(context, "No hay una dirección válida para guardar").show()
                } else {
                    // The address comes from whichever view the current mode shows: the editable
                    // field in manual mode, the text view otherwise.
                    if (manualAddress) {
                        reportLocation.address = this.view.findViewById<EditText>(R.id.addressEditText).text.toString()
                    } else {
                        reportLocation.address = this.view.findViewById<TextView>(R.id.addressTextView).text.toString()
                    }

                    report.setLocation(reportLocation, section.isInitialLocation)

                    // Writes the report in a transaction, so the location survives leaving the
                    // screen.
                    DaoHelper.session.reportDao.updateInTx(report)

                    this.view.findViewById<IconicsImageView>(R.id.mapMarker).visibility = View.GONE


                    if (marker == null) {
                        marker = mGoogleMap?.addMarker(MarkerOptions().position(LatLng(reportLocation.latitude, reportLocation.longitude)))
                    }
                    // Turning off the my-location layer on GoogleMap requires the location
                    // permission, so the setter is reached only when it is granted.
                    val selfPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)


                    if (selfPermission == PackageManager.PERMISSION_GRANTED) {
                        mGoogleMap?.isMyLocationEnabled = false
                    }
                    // Stops the running updates; after this, onResume and onSectionSelectEvent no
                    // longer start them.
                    if (isRequesting) {
                        stopLocationUpdates()
                    }
                    isRequesting = false
                    // Nor does panning the map look up a new address for the saved location.
                    manualAddress = false
                    disableEditing()
                }
            }
        }

        // Only the IME search action starts a lookup and is consumed; other editor actions fall
        // through to the default handling.
        this.view.findViewById<EditText>(R.id.addressEditText).setOnEditorActionListener { v, actionId, event ->
            var handled = false
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                searchAddress(this.view.findViewById<EditText>(R.id.addressEditText).text.toString())
                handled = true
            }
            handled
        }

        // Every change, including the setText calls in onViewCreated and disableEditing, is copied
        // into reportLocation.reference, so the reference follows whichever location object is
        // current.
        this.view.findViewById<EditText>(R.id.referenceEditText).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                reportLocation.reference = s.toString()
            }
        })
        reportAct?.selectedCommune = this.view.findViewById<EditText>(R.id.communeText).text.toString()
        // Applies the commune prompt after the commune field was filled, so a required but
        // unpicked commune shows the prompt text instead.
        setSelectionCommune()
    }

    /**
     * Makes the screen read-only: the switch, address and reference fields are disabled, the save
     * button is removed, and the stored address and reference are shown, with a placeholder for a
     * blank reference.
     */
    private fun disableEditing() {
        view.findViewById<SwitchCompat>(R.id.automaticAddressSwitch).isEnabled = false

        view.findViewById<EditText>(R.id.addressEditText).isEnabled = false
        hideKeyboard(view.findViewById(R.id.addressEditText))
        view.findViewById<TextView>(R.id.addressTextView).visibility = View.VISIBLE
        view.findViewById<EditText>(R.id.addressEditText).visibility = View.INVISIBLE
        view.findViewById<TextView>(R.id.addressTextView).text = reportLocation.address

        view.findViewById<FloatingActionButton>(R.id.saveLocationButton).visibility = View.GONE
        view.findViewById<EditText>(R.id.referenceEditText).isEnabled = false
        if (reportLocation.reference != null && !reportLocation.reference.isBlank()) {
            view.findViewById<EditText>(R.id.referenceEditText).setText(reportLocation.reference)
        } else {
            view.findViewById<EditText>(R.id.referenceEditText).setText("Referencia no ingresada")
        }
    }

    /**
     * With a saved location, a marker is placed and the map is centered there; a reverse lookup
     * runs only if the saved address is blank. Otherwise the manual switch is enabled unless the
     * report is finished, and the permission flow starts.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        mGoogleMap = googleMap

        mGoogleMap?.setOnCameraMoveListener(this)

        if (hadLocation) {
            val latLng = LatLng(reportLocation.latitude, reportLocation.longitude)

            if (reportLocation.address != null && !reportLocation.address.isBlank()) {
                centerMap(latLng)
            } else {
                centerMapAndRefreshAddress(latLng)
            }

            mGoogleMap?.addMarker(MarkerOptions().position(latLng))
        } else{
            if (!(report.finished)){
            view.findViewById<SwitchCompat>(R.id.automaticAddressSwitch).isEnabled = true
            }
            MapFragmentPermissionsDispatcher.initializeMapWithCheck(this)
        }
    }

    /**
     * Each call cancels the pending lookup and schedules a new one 200 ms later. For example,
     * calls at 0, 50 and 120 ms produce one lookup at 320 ms for the last position. The Handler is
     * created lazily on the calling thread, which is the main thread for map and location
     * callbacks.
     */
    private fun refreshAddress(latLng: LatLng) {

        if (null == mHandler) {
            mHandler = Handler()
        }

        if (null != mRunnable && null != mHandler) {
            mHandler!!.removeCallbacks(mRunnable)
        }

        mRunnable = Runnable { getAddressAsync(latLng) }

        if (null != mHandler) {
            mHandler!!.postDelayed(mRunnable, 200)
        }
    }

    /**
     * Received through EventBus while the fragment is resumed. Section value 0 restarts updates
     * and the my-location layer; any other value stops them; nothing happens before permission or
     * after a save.
     */
    @Subscribe
    fun onSectionSelectEvent(event: SectionSelectEvent) {
        if (hasPermissions) {
            if (event.section == 0 && isRequesting) {
                LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, LocationRequest(), this)
                mGoogleMap?.isMyLocationEnabled = true
            } else if (isRequesting) {
                stopLocationUpdates()
                mGoogleMap?.isMyLocationEnabled = false
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Registration here pairs with unregistration in onPause, so section events arrive only
        // while the fragment is resumed.
        EventBus.getDefault().register(this)

        // Restarts the stream that onPause stopped, with a default LocationRequest.
        if (hasPermissions && isRequesting) {
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, LocationRequest(), this)
        }
    }

    override fun onPause() {
        EventBus.getDefault().unregister(this)
        super.onPause()

        if (hasPermissions && isRequesting) {
            stopLocationUpdates()
        }
    }

    /**
     * Removes this fragment as the listener of the fused location stream.
     */
    private fun stopLocationUpdates() {
        LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this)
    }

    override fun onDestroyView() {
        // Releases the client built in onCreateView.
        mGoogleApiClient?.disconnect()
        super.onDestroyView()
    }

    /**
     * Asynchronously gets the address.
     */
    private fun getAddressAsync(latLng: LatLng) {
        // A detached fragment has no context, so no task is started then.
        if (isAdded) {
            GetAddressTask(context, this).execute(latLng)
        }
    }

    /**
     * Opens SearchableTableActivity for a single commune choice for this report; the chosen item
     * comes back in onActivityResult under RESULT_REQUEST_CODE.
     */
    private  fun setCommuneOffline(){

        val intent = Intent(context, SearchableTableActivity::class.java)
        intent.putExtra("allow_multiple", false)
        intent.putExtra("idreport", report.id)
        intent.putExtra("position", 0)
        intent.putExtra("dataPartId", "120")
        intent.putExtra("filter", "")
        intent.putExtra("communeOffline", true)
        startActivityForResult(intent, RESULT_REQUEST_CODE)
    }

    /**
     * When config requires a commune and none was picked, the commune field becomes a tap target
     * that opens the list. Because onAddressError also calls this, each failed lookup puts the
     * prompt back until a commune is chosen.
     */
    private fun setSelectionCommune() {
        var communeRequired: Boolean = false
        if (section.config.containsKey("address_commune_required")) {
            communeRequired = section.config["address_commune_required"] as Boolean
        }

        if (communeRequired && !isSelectedCommune) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                resetLocation()
            }
            view.findViewById<EditText>(R.id.communeText).setText("Seleccione comuna")
            // Not focusable but clickable, so a tap opens the list instead of the keyboard.
            view.findViewById<EditText>(R.id.communeText).setFocusable(false)
            view.findViewById<EditText>(R.id.communeText).setClickable(true)
            view.findViewById<EditText>(R.id.communeText).setEnabled(true)

            view.findViewById<EditText>(R.id.communeText).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // Setting manual mode makes later GPS fixes ignored and lets camera moves
                    // drive the lookups.
                    manualAddress = true
                    setCommuneOffline()
                }
            })

        }

    }
    /**
     * Only a successful result for RESULT_REQUEST_CODE is read; its items_result map supplies the
     * value shown in the field, sent to the host activity and stored as the commune.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == RESULT_REQUEST_CODE && resultCode == RESULT_OK) {
            val itemsResult = data?.extras?.getSerializable("items_result") as HashMap<String, String>

            view.findViewById<EditText>(R.id.communeText).setText(itemsResult["value"])
            reportAct?.selectedCommune = itemsResult["value"]
            reportLocation.commune = itemsResult["value"]
            // Once set, address errors no longer overwrite the commune shown or stored, and
            // setSelectionCommune stops resetting it.
            isSelectedCommune = true

        }

    }

    override fun onAddressError(latLng: LatLng?) {
        // isSelectedCommune guards the UI and the stored commune. The rest of the stored location
        // below is set to placeholders in every case.
        if (isAdded && !isSelectedCommune) {
            if (manualAddress) {
                view.findViewById<EditText>(R.id.addressEditText).setText("Sin dirección")
            } else {
                view.findViewById<TextView>(R.id.addressTextView).setText("Sin dirección")
            }
            view.findViewById<EditText>(R.id.communeText).setText("Sin comuna")
            view.findViewById<EditText>(R.id.regionText).setText("Sin región")
        }

        reportLocation.address = "Sin dirección"
        reportLocation.region = "Sin región"
        if (!isSelectedCommune) {
            reportLocation.commune = "Sin comuna"
        }


        // The point that failed to geocode is still stored, so a save keeps the position even
        // without an address.
        if (null != latLng) {
            reportLocation.latitude = latLng.latitude
            reportLocation.longitude = latLng.longitude
        }
        // Checked because the callback can arrive after the view is gone.
        if (view != null) {
            reportAct?.selectedCommune = view.findViewById<EditText>(R.id.communeText).text.toString()
            setSelectionCommune()
        }

    }
    /**
     * Counts successful forward lookups for the life of the fragment. Only the first two fill the
     * fields: on the third search the count becomes 3, so the map is centered but the fields and
     * stored location stay as they were.
     */
    var coordinatesReceivedCount: Int=0
    /**
     * Dismisses the progress dialog and reports the failure; the stored location is unchanged.
     */
    override fun onCoordinatesError() {
        if (isAdded) {
            dialog?.dismiss()
            dialog = null
            Toasty.error(context, "No se pudo encontrar la dirección buscada").show()
        }
    }

    override fun onCoordinatesReceived(address: Address) {

        if (isAdded) {
            dialog?.dismiss()
            dialog = null
            val latLng = LatLng(address.latitude, address.longitude)
            centerMap(latLng)
           coordinatesReceivedCount++
            if (coordinatesReceivedCount<3){
                setAddressFields(address)
            }

        }
    }

    /**
     * A blank first address line gives placeholder text and skips setAddressFields, so the stored
     * coordinates, commune and region stay as before while the placeholder is shown and stored as
     * the address.
     */
    override fun onAddressReceived(address: Address) {
        if (isAdded) {
            var newAddress = "Posición sin dirección"
            if (address.getAddressLine(0) != null && !address.getAddressLine(0).isBlank()) {
                newAddress = address.getAddressLine(0)
                setAddressFields(address)
            }

            if (manualAddress) {
                view.findViewById<EditText>(R.id.addressEditText).setText(newAddress)
            } else {
                view.findViewById<TextView>(R.id.addressTextView).setText(newAddress)
            }

            reportLocation.address = newAddress
        }
    }

    /**
     * Starts updates with a default LocationRequest and marks the stream active, which later
     * resume and section events depend on.
     */
    override fun onConnected(bundle: Bundle?) {
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, LocationRequest(), this)
        isRequesting = true
    }

    override fun onConnectionSuspended(i: Int) {

    }

    /**
     * The first fix centers the map and looks up the address; later fixes only look up the
     * address, so the camera does not follow the user. Each fix also overwrites the stored
     * position and its metadata.
     */
    override fun onLocationChanged(location: Location) { //este es  el linstener del gms cuando lo agarra bien lo setea al mapa o a la ubicacion
        if (!manualAddress) {

            if (!hasLocation) {
                centerMapAndRefreshAddress(LatLng(location.latitude, location.longitude))
                hasLocation = true
            } else {
                refreshAddress(LatLng(location.latitude, location.longitude))
            }

            reportLocation.latitude = location.latitude
            reportLocation.longitude = location.longitude
            reportLocation.time = location.time
            reportLocation.accuracy = location.accuracy
            reportLocation.altitude = location.altitude
            reportLocation.provider = location.provider
        }
    }

    /**
     * Asynchronously gets the address from an LatLng Object
     */
    private class GetAddressTask constructor(context: Context, private val mListener: AddressListener) : AsyncTask<LatLng, Void, Void>() {
        /**
         * Written on the background thread in doInBackground and read in onPostExecute on the main
         * thread.
         */
        private var mAddress: Address? = null
        // Store WeakReference to context to avoid possible memory leaks
        private val mContext = WeakReference(context)
        /**
         * Kept so a failed lookup can report its point; it stays null if the context was already
         * collected, and onAddressError then gets null.
         */
        private var latLng: LatLng? = null

        /**
         * Asks the Geocoder for at most one result. An IOException or an empty list leaves
         * mAddress null, which onPostExecute reports as an error.
         */
        override fun doInBackground(vararg params: LatLng): Void? {
                if (null != mContext.get()) {
                    val gcd = Geocoder(mContext.get())
                    latLng = LatLng(params[0].latitude, params[0].longitude)

                    val addresses: List<Address>
                    try {
                        addresses = gcd.getFromLocation(params[0].latitude, params[0].longitude, 1)
                    } catch (e: IOException) {
                        e.printStackTrace()
                        return null
                    }
                    mAddress = if ((addresses.isEmpty())) null else addresses[0]
                }
            return null
        }

        /**
         * Runs on the main thread, so the listener can update views directly.
         */
        override fun onPostExecute(aVoid: Void?) {
            super.onPostExecute(aVoid)
                if (null != mAddress) {
                    mListener.onAddressReceived(mAddress!!)
                } else {
                    mListener.onAddressError(latLng)
                }

        }
    }

    /**
     * Asynchronously gets the coordinates from an String Object
     */
    private class GetCoordinatesTask constructor(context: Context, private val mListener: AddressListener) : AsyncTask<String, Void, Void>() {
        /**
         * Set in the background thread and read in onPostExecute, like GetAddressTask.
         */
        private var mAddress: Address? = null
        // Store WeakReference to context to avoid possible memory leaks
        private val mContext = WeakReference(context)

        /**
         * Forward geocodes the query text with at most one result; a network failure or no match
         * leaves mAddress null.
         */
        override fun doInBackground(vararg params: String): Void? {
            if (null != mContext.get()) {
                val gcd = Geocoder(mContext.get())

                val addresses: List<Address>
                try {
                    addresses = gcd.getFromLocationName(params[0], 1)
                } catch (e: IOException) {
                    e.printStackTrace()
                    return null
                }

                mAddress = if ((addresses.isEmpty())) null else addresses[0]
            }
            return null
        }

        /**
         * A found address goes to onCoordinatesReceived; anything else, including a collected
         * context, goes to onCoordinatesError.
         */
        override fun onPostExecute(aVoid: Void?) {
            super.onPostExecute(aVoid)
                if (null != mAddress) {
                    mListener.onCoordinatesReceived(mAddress!!)
                } else {
                    mListener.onCoordinatesError()
                }

        }
    }
}
