package com.renvinix.echeckit

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.support.design.widget.NavigationView
import android.support.v4.app.ActivityCompat
import android.support.v4.app.Fragment
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.ActionBarDrawerToggle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.Menu
import android.view.MenuItem
import android.widget.TextView

import com.afollestad.materialdialogs.MaterialDialog
import com.renvinix.echeckit.fcm.FcmHelper
import com.renvinix.echeckit.jobs.ReportSyncJob
import com.renvinix.echeckit.login.LoginActivity
import com.renvinix.echeckit.models.AppMenuItem
import com.renvinix.echeckit.models.User
import com.renvinix.echeckit.network.RestAdapter
import com.renvinix.echeckit.report.ReportListFragment
import com.renvinix.echeckit.utils.Cache
import com.renvinix.echeckit.utils.DaoHelper
import com.renvinix.echeckit.utils.Permission
import com.renvinix.echeckit.utils.PermissionCallback
import com.renvinix.echeckit.utils.Session
import com.bumptech.glide.Glide
import com.mikepenz.iconics.IconicsDrawable

import de.hdodenhof.circleimageview.CircleImageView

import es.dmoral.toasty.Toasty

import moe.banana.jsonapi2.ObjectDocument

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import timber.log.Timber

/**
 * Activity for main navigation: the activity loads the session and the navigation menu.
 * The layout is a Navigation Drawer Layout.
 * The report list is loaded and other filtered lists can be accessed from the navigation menu.
 */
class MainActivity : AppCompatActivity(),
        NavigationView.OnNavigationItemSelectedListener,
        PermissionCallback, ActivityCompat.OnRequestPermissionsResultCallback {
    private var permissions = arrayListOf<String>()
    private var permFlag: Boolean = false

    private lateinit var permissionUtil: Permission
    private var refreshRequest: Call<ObjectDocument<User>>? = null
    private var menuItems: List<AppMenuItem> = listOf()
    private val REQUEST_CODE: Int = 1
    /**
     * Re calculates the main menu, based on the menu items stored for the user.
     * It builds it dynamically
     */
    private fun makeMenu() {
        // Dynamic items were added with their list index as item id, so removing ids 0 until the
        // old size clears them before reloading. This must run before menuItems is reassigned.
        for (index in menuItems.indices) {
            findViewById<NavigationView>(R.id.nav_view).menu.removeItem(index)
        }
        menuItems = DaoHelper.session.appMenuItemDao.loadAll()
        for ((index, item) in menuItems.withIndex()) {
            // The item id is the position in menuItems; onNavigationItemSelected uses it to index
            // back into the list, so the ids and the list must stay in step.
            var newItem = findViewById<NavigationView>(R.id.nav_view)
                    .menu.add(R.id.mainGroup, index, 0, item.name)
                    .setCheckable(true)
            val icon = item.icon
            // A null or blank icon name leaves the item without an icon.
            if(icon != null && !icon.isBlank()) {
                newItem.icon = IconicsDrawable(this, icon)
            }
        }
    }

    /**
     * Set notification channel for Android 8+ (API 26)
     */
    private fun setNotificationChannel(){
        // Notification channels exist only from API 26; older versions skip this.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val id: String = getString(R.string.default_notification_channel_id)
            val name: String = getString(R.string.default_notification_channel_name)
            val notificationManager = getSystemService(NotificationManager::class.java)
            notificationManager?.createNotificationChannel(NotificationChannel(id,
                    name, NotificationManager.IMPORTANCE_DEFAULT))
        }
    }

    /**
     * Inflation of the activity: loads the navigation menu from the stored menu items.
     * First time loads the report list filtered by the first menu item,
     * then if some of the menu items is clicked, loads the new list.
     * Sets the information on the navigation drawer header (name, email and image).
     *
     * @param savedInstanceState If the activity is being re-initialized after
     * previously being shut down then this Bundle contains the data it most
     * recently supplied in [.onSaveInstanceState].  <b><i>Note: Otherwise it is null.</i></b>
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        checkPermission()
        val extras = intent.extras
        // With EXTRA_EXIT set to true, the activity opens login and finishes before inflating its
        // layout, so nothing below runs.
        if (extras != null && extras.getBoolean(EXTRA_EXIT, false)) {
            val intent = Intent(this, LoginActivity::class.java)
            startActivity(intent)
            finish()
            return
        }
        setContentView(R.layout.activity_main)
        setNotificationChannel()
        makeMenu()

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        val toggle = ActionBarDrawerToggle(this, findViewById<DrawerLayout>(R.id.drawer_layout), toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close)
        findViewById<DrawerLayout>(R.id.drawer_layout).addDrawerListener(toggle)
        toggle.syncState()
        findViewById<NavigationView>(R.id.nav_view).setNavigationItemSelectedListener(this)

        val fragmentTag = "ListPagerFragment"
        // After a recreation the fragment manager still holds the list under this tag, so it is
        // reused instead of built again.
        var fragment: Fragment? = supportFragmentManager.findFragmentByTag(fragmentTag)
        if (fragment == null) {
            val user = Session.getInstance().user
            // The first menu item's flags choose the start filters. For example, with no menu
            // items the list gets filterAssigned = user.id and filterCreator = "".
            val filterCreator = if (menuItems.isEmpty())
                "" else if (menuItems[0].filterCreator) user.id else ""
            val filterAssigned = if (menuItems.isEmpty())
                user.id else if (menuItems[0].filterAssignedUser) user.id else ""
            fragment = ReportListFragment.newInstance(filterAssigned, filterCreator)
            supportFragmentManager.beginTransaction().add(R.id.fragment_container, fragment, fragmentTag).commit()
        } else {
            supportFragmentManager.beginTransaction().replace(R.id.fragment_container, fragment, fragmentTag).commit()
        }
        val headerView = findViewById<NavigationView>(R.id.nav_view).getHeaderView(0)
        headerView.findViewById<TextView>(R.id.user_name_text).text = Session.getInstance().user.fullName
        headerView.findViewById<TextView>(R.id.user_email_text).text = Session.getInstance().user.email
        //Image
        val image = Session.getInstance().user.image
        // A null or empty image URL keeps the default header image; a failed load shows the logo.
        if(image != null && image.isNotEmpty()) {
            Glide.with(this).load(image).centerCrop().error(R.drawable.logo)
                    .into(headerView.findViewById<CircleImageView>(R.id.userImage))
        }
        // The refresh is skipped only when the intent carries fromLogin = true.
        if (!intent.getBooleanExtra("fromLogin", false)) {
            refreshData(true)
        }
        FcmHelper.register(this)
    }

    /**
     * Clears the options menu and inflates the main menu into it.
     *
     * @param menu The options menu in which you place your items.
     *
     * @return true, so the menu is displayed
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.clear()
        menuInflater.inflate(R.menu.activity_main_menu, menu)
        return true
    }

    /**
     * Starts the report synchronization when the synchronize item is selected,
     * then hands the item to the base class.
     *
     * @param item The menu item that was selected.
     *
     * @return the result of the base class handling
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if(id == R.id.action_synchronize) {
            Toasty.info(this, "Sincronizando Reportes").show()
            ReportSyncJob.syncReports()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Calls refresh user data in background.
     * An optional dialog is dismissed when the call finishes.
     */
    private fun refreshCall(dialog: MaterialDialog? = null) {
        val user = Session.getInstance().user
        // The include paths ask the JSON:API server to embed the related resources, so one
        // response carries the whole graph that saveIncluded stores.
        refreshRequest =
                RestAdapter.getInstance().api.getUser(user.id,"role.organization.app_menu_items,role.organization.report_types.states.sections.section_data_parts.data_part.data_parts,role.organization.report_types.initial_state,role.organization.users,role.organization.report_types.states.outgoing_transitions,role.organization.collections.collection_items")
        refreshRequest?.enqueue(object : Callback<ObjectDocument<User>> {
            override fun onResponse(call: Call<ObjectDocument<User>>,
                                    response: Response<ObjectDocument<User>>) {
                // Clearing the reference keeps refreshData(false) from cancelling a call that has
                // already finished.
                refreshRequest = null
                dialog?.dismiss()
                // On success the local database is wiped before the included data is saved. The
                // user is then replaced and persisted, and makeMenu rebuilds the drawer from the
                // fresh rows. The body is assumed to be non-null.
                if (response.isSuccessful) {
                    Timber.d("Refreshed")
                    //First we clear all
                    DaoHelper.session.clear()
                    //Second we save the information
                    DaoHelper.saveIncluded(response.body()!!.included, true)
                    //Third we take the user with the whole data
                    Session.getInstance().user = response.body()!!.get()
                    //Fourth we save it in preferences
                    Session.saveInstance(this@MainActivity)
                    //Fifth we re call the menu
                    makeMenu()
                } else {
                    Toasty.error(this@MainActivity, "Problemas al refrescar").show()
                }
            }

            override fun onFailure(call: Call<ObjectDocument<User>>, t: Throwable) {
                refreshRequest = null
                // A call cancelled by refreshData(false) fails here silently, with no toast and no
                // dismiss.
                if (!call.isCanceled) {
                    dialog?.dismiss()
                    Toasty.error(this@MainActivity, "Error de servidor").show()
                }
            }
        })
    }

    /**
     * When it is asynchronously it just posts a refresh call without dialog;
     * otherwise it cancels a pending call and refreshes showing a progress dialog
     */
    private fun refreshData(async: Boolean) {
        // Posting to the main thread's handler starts the call only after the current work, such
        // as onCreate, has returned.
        if (async) {
            val handler = Handler()
            handler.post {
                refreshCall()
            }
        } else {
            // Cancelling the pending call keeps a single refresh in flight. Only the newer call,
            // with its dialog, updates the database.
            if (refreshRequest != null) refreshRequest?.cancel()
            refreshRequest = null
            // The dialog cannot be dismissed by the user; only the request callbacks dismiss it.
            val dialog = MaterialDialog.Builder(this)
                    .progress(true, 0)
                    .title("Refrescando")
                    .content(R.string.please_wait)
                    .cancelable(false)
                    .show()
            refreshCall(dialog)
        }
    }

    /**
     * Override onBackPressed: close the drawer if opened
     */
    override fun onBackPressed() {
        if (findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(GravityCompat.START)) {
            findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Based on the item clicked on the NavigationMenu: a menu item of the main group loads
     * the filtered report list, logout makes the logout and refresh reloads the user data
     *
     * @param item the item clicked
     * @return true at the end
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Handle navigation view item clicks here.
        val id = item.itemId
        val user = Session.getInstance().user
        if(item.groupId == R.id.mainGroup) {
            // itemId is the index assigned in makeMenu.
            val menuItem = menuItems[item.itemId]
            val filterAssigned = if (menuItem.filterAssignedUser) user.id else ""
            val filterCreator = if (menuItem.filterCreator) user.id else ""
            val fragment = ReportListFragment.newInstance(filterAssigned, filterCreator)
            // The same tag as in onCreate lets a recreated activity find this list again.
            supportFragmentManager.beginTransaction().replace(R.id.fragment_container, fragment, "ListPagerFragment").commit()
        } else if(id == R.id.navLogout) {
            logout()
        } else if(id == R.id.navRefresh) {
            refreshData(false)
        }
        findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
        return true
    }

    /**
     * Make a very small delay, then make the logout, reset the session, delete the cache
     * and finally it calls Login Activity not allowing come back of this activity.
     */
    private fun logout() {
        val handler = Handler()
        // The 250 ms delay means the drawer close issued after logout() returns starts before the
        // session is reset and the activity finishes.
        handler.postDelayed({
            Session.resetInstance(this@MainActivity)
            val intent = Intent(this@MainActivity, LoginActivity::class.java)
            startActivity(intent)
            Cache.deleteCache(this@MainActivity)
            // Finishing removes this activity from the back stack, so Back from login cannot
            // return to it.
            finish()
        }, 250)
    }

    private fun checkPermission() {
        permissions = arrayListOf()
        permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE)
        permissions.add(Manifest.permission.CAMERA)
        permissions.add(Manifest.permission.ACCESS_FINE_LOCATION)
        permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION)
        permissions.add(Manifest.permission.WAKE_LOCK)

        permissionUtil = Permission(this, applicationContext, this)
        // The six permissions are checked every time the activity is created, even when it is
        // about to exit to login.
        permissionUtil.checkPermission(permissions, getString(R.string.permission_msg), REQUEST_CODE)
    }

    /**
     * Mensaje informativo, si se han denegado permisos importantes
     */
    private fun permissionMessage() {
        // Positive opens this app's system settings page so the user can grant permissions;
        // negative closes the activity.
        MaterialDialog.Builder(this)
                .title("Confirmar")
                .content(R.string.permission_msg)
                .positiveText(R.string.permission_config)
                .negativeText(R.string.permission_cancel)
                .cancelable(false)
                .onPositive(MaterialDialog.SingleButtonCallback { _, _ ->
                    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:" + packageName))
                    startActivity(intent)
                    permFlag = true
                })
                .onNegative(MaterialDialog.SingleButtonCallback { _, _ -> finish() })
                .show()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun PermissionGranted(requestCode: Int) {

    }

    /**
     * A partial grant gets the same dialog as a full denial.
     */
    override fun PermissionPartial(requestCode: Int, permissionGranted: ArrayList<String>) {
        permissionMessage()
    }

    override fun PermissionDenied(requestCode: Int) {
        permissionMessage()
    }

    override fun NeverAsk(requestCode: Int) {

    }

    companion object {
        /**
         * Intent extra key; when it is true, MainActivity redirects to login at once.
         */
        val EXTRA_EXIT = "exit"
        private val TAG = "MainActivity"
    }
}
