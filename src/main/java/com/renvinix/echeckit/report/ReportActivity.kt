/*
 * Runs a step-by-step report editor. It loads the report named by the "reportId" extra, queries
 * the sections of that report's state in Position order, and shows one pager page per section,
 * built from the section's type. A page-change listener either sends the user back to page 0 with
 * an alert when a commune is required but not chosen, or updates the save button, title and
 * keyboard and posts a SectionSelectEvent. Back steps to the previous page, and at page 0 asks
 * whether to keep or discard the draft. setOkResult and setCancelResult then build the result
 * intent, and when canCreateReports is false they also move the report to the previous state of
 * its first incoming transition before saving.
 */
package com.renvinix.echeckit.report

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager

import com.afollestad.materialdialogs.MaterialDialog
import com.renvinix.echeckit.R
import com.renvinix.echeckit.events.SectionSelectEvent
import com.renvinix.echeckit.models.Report
import com.renvinix.echeckit.models.Section
import com.renvinix.echeckit.models.SectionDao
import com.renvinix.echeckit.utils.DaoHelper

import org.greenrobot.eventbus.EventBus

class ReportActivity : AppCompatActivity() {
    // The views of R.layout.activity_report, found by id.
    private val container: ViewPager get() = findViewById(R.id.container)
    /**
     * These are getters with no backing field, so each read repeats the findViewById lookup.
     */
    private val step_indicator: com.layer_net.stepindicator.StepIndicator get() = findViewById(R.id.step_indicator)
    private val saveButton: View get() = findViewById(R.id.saveButton)
    private val toolbar: android.support.v7.widget.Toolbar get() = findViewById(R.id.toolbar)
    private val topContainer: View get() = findViewById(R.id.topContainer)


    /**
     * The [android.support.v4.view.PagerAdapter] that will provide
     * fragments for each of the sections.
     */
    private var mSectionsPagerAdapter: SectionsPagerAdapter? = null
    private var report: Report? = null
    private var reportId: String? = null
    /**
     * Starts as "", which validateLocation treats as no commune chosen.
     */
    internal var selectedCommune: String? = ""
    var hash: HashMap<String, Any>? = null
    /**
     * Copied from the first stored report type; it picks which branch setOkResult and
     * setCancelResult take and which label the save dialog's negative button shows.
     */
    private var canCreateReports: Boolean = false
    /**
     * Holds the open commune alert, or null when none is showing.
     */
    private var dialog: MaterialDialog? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        reportId = intent.getStringExtra("reportId")
        report = DaoHelper.session.reportDao.load(reportId)

        setContentView(R.layout.activity_report)
        // first() throws NoSuchElementException when no report type is stored.
        val reportType = DaoHelper.session.reportTypeDao.loadAll().first()
        canCreateReports = reportType.canCreateReports
        // The adapter, the listener and the title all index this same list, so pager position n is
        // the nth section in ascending Position order.
        val sections = DaoHelper.session.sectionDao.queryBuilder().where(SectionDao.Properties.StateId.eq(report!!.state.id)).orderAsc(SectionDao.Properties.Position).list()

        mSectionsPagerAdapter = SectionsPagerAdapter(supportFragmentManager, sections)

        // Set up the ViewPager with the sections adapter.
        container.adapter = mSectionsPagerAdapter

        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)

        // The step indicator only follows the pager when there is more than one section. With a
        // single section the indicator is hidden and save is shown at once, because no page change
        // will reach the listener's save-button logic.
        if (sections.size > 1) {
            step_indicator.setupWithViewPager(container)
        } else {
            step_indicator.visibility = View.GONE
            saveButton.visibility = View.VISIBLE
        }
        if (sections.isNotEmpty())
            setTitleFromSection(sections[0])
        // Keeps up to three pages on each side of the current one alive, so nearby section
        // fragments keep their views while the user moves between them.
        container.offscreenPageLimit = 3

        container.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
                var communeRequired = false
                // A missing key leaves communeRequired false, so the page change goes ahead.
                if (sections[position].config.containsKey("address_commune_required"))
                    communeRequired = sections[position].config["address_commune_required"] as Boolean
                // Navigation is blocked only when the target section's config sets
                // address_commune_required and no commune has been picked, and the pager goes back
                // to the first page, the map, where the commune is picked; otherwise the page change
                // proceeds normally.
                if (!validateLocation(sections[position]) && communeRequired) {
                    step_indicator.currentStepPosition = 0
                    container.currentItem = 0
                    showCommuneDialog()
                } else {
                    // Save appears only on the last step; with 4 sections it shows at position 3
                    // and hides at 0 to 2.
                    if (position == step_indicator.stepsCount - 1)
                        saveButton.visibility = View.VISIBLE
                    else
                        saveButton.visibility = View.GONE
                    EventBus.getDefault().post(SectionSelectEvent(position))
                    val selectedSection = sections[position]
                    setTitleFromSection(selectedSection)
                    // Closes any keyboard left open by a fields page before the new page shows.
                    val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(topContainer.windowToken, 0)
                }
            }

            override fun onPageScrollStateChanged(state: Int) {

            }
        })
    }

    fun validateLocation(section: Section): Boolean {
        // Returns false for "" and for the literal "Sin comuna", and true for anything else,
        // including null, since null equals neither string.
        return !(selectedCommune == "" || selectedCommune == "Sin comuna")
    }

    private fun setTitleFromSection(section: Section) {
        supportActionBar?.setTitle(section.name)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menu.clear()
        // The delete item is offered only for reports marked as drafts.
        if (report != null && report?.isDraft!!) {
            menuInflater.inflate(R.menu.menu_report, menu)
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        val id = item.itemId

        // The toolbar's up arrow goes through onBackPressed, so it steps back one page like the
        // back key.
        if (id == android.R.id.home) {
            onBackPressed()
            return true
        } else if (id == R.id.action_delete) {
            // Confirming runs setCancelResult, the same path as the negative button of the save
            // dialog.
            MaterialDialog.Builder(this).
                    title("Confirmar").
                    content("¿Estás seguro que quieres eliminar este borrador?").
                    positiveText("Sí").negativeText("Cancelar").
                    onPositive { _, _ ->
                        setCancelResult()
                        finish()
                    }.show()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * A [FragmentStatePagerAdapter] that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    inner class SectionsPagerAdapter(fm: FragmentManager, val sections: List<Section>) : FragmentStatePagerAdapter(fm) {

        /**
         * Maps the section's type string to a SectionFragment kind, and passes the report id, the
         * section id and the page index. Any other type string throws.
         */
        override fun getItem(position: Int): Fragment {
            val sectionType = sections[position].sectionType
            when (sectionType) {
                "gallery" -> {
                    return SectionFragment.newInstance(SectionFragment.SectionType.GALLERY, reportId, sections[position].id, position)
                }
                "data_parts" -> {
                    return SectionFragment.newInstance(SectionFragment.SectionType.FIELDS, reportId, sections[position].id, position)
                }
                "location" -> {
                    return SectionFragment.newInstance(SectionFragment.SectionType.MAP, reportId, sections[position].id, position)
                }
            }
            throw IllegalArgumentException("Invalid section type: ${sectionType}")
        }

        override fun getCount(): Int {
            return sections.size
        }
    }

    /**
     * When canCreateReports is false, the report moves to the previous state of its first incoming
     * transition and is marked modified before a transactional save. The result always carries
     * reportId and the launching intent's "position", which defaults to 0.
     */
    private fun setOkResult() {
        val intent = Intent()

        if (!canCreateReports) {
            report!!.state = report!!.state.incomingTransitions[0].previousState
            report!!.modified = true
            DaoHelper.session.reportDao.saveInTx(report)
        }
        intent.putExtra("reportId", reportId)
        intent.putExtra("position", getIntent().getIntExtra("position", 0))
        setResult(Activity.RESULT_OK, intent)
    }

    /**
     * When canCreateReports is true, the result is RESULT_CANCELED with deleted=true and nothing
     * is written here. Otherwise the report's state is reverted as in setOkResult but marked
     * unmodified, and RESULT_OK is returned with undo=true.
     */
    private fun setCancelResult() {
        val intent = Intent()
        intent.putExtra("reportId", reportId)
        intent.putExtra("position", getIntent().getIntExtra("position", 0))
        if (canCreateReports) {
            intent.putExtra("deleted", true)
            setResult(Activity.RESULT_CANCELED, intent)
        } else {
            report!!.state = report!!.state.incomingTransitions[0].previousState
            report!!.modified = false
            DaoHelper.session.reportDao.saveInTx(report)
            intent.putExtra("undo", true)
            setResult(Activity.RESULT_OK, intent)
        }
    }

    /**
     * Setting currentItem fires onPageSelected, so stepping back also re-runs the commune check
     * and title update for the earlier page.
     */
    override fun onBackPressed() {

        if (container.currentItem == 0) {
            showSaveReportDialog()
        } else {
            container.currentItem = container.currentItem - 1
            step_indicator.currentStepPosition = container.currentItem
        }
    }

    private fun showCommuneDialog() {
        // The field keeps a second alert from stacking while page selections repeat; it is cleared
        // when the alert closes, by confirmation, back or a touch outside.
        if (dialog == null) {
            dialog = MaterialDialog.Builder(this).
                    title("Alerta").cancelable(true).
                    content("Debe seleccionar comuna para continuar").
                    positiveText("Ok").
                    dismissListener { dialog = null }.
                    onPositive { _, _ ->
                        dialog!!.dismiss()
                        dialog = null
                    }.show()
        }
    }

    /**
     * Both buttons set a result and finish; the negative label matches the branch that
     * setCancelResult takes for canCreateReports. Dismissing the dialog without a button leaves
     * the activity open on page 0.
     */
    private fun showSaveReportDialog() {
        val builder = MaterialDialog.Builder(this)
        builder.title("Confirmar")
        builder.content("¿Desea guardar este borrador?")
        builder.cancelable(true)
        builder.positiveText("Guardar")
        builder.onPositive { _, _ ->
            setOkResult()
            finish()
        }
        builder.onNegative { _, _ ->
            setCancelResult()
            finish()
        }
        if (canCreateReports)
            builder.negativeText("Borrar")
        else
            builder.negativeText("Volver")
        builder.show()
    }

    /**
     * Only forwards to the superclass; this activity handles no results itself.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

    }
}
