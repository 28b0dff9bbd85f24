package com.renvinix.echeckit

import android.app.Activity
import android.content.DialogInterface
import android.os.Looper
import android.support.v4.view.ViewPager
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.support.v7.widget.SwitchCompat
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.evernote.android.job.JobManager
import com.layer_net.stepindicator.StepIndicator
import com.renvinix.echeckit.dataparts.SearchableTableActivity
import com.renvinix.echeckit.jobs.ReportSyncJob
import com.renvinix.echeckit.models.Image
import com.renvinix.echeckit.models.Report
import com.renvinix.echeckit.models.Section
import com.renvinix.echeckit.report.PdfActivity
import com.renvinix.echeckit.report.ReportActivity
import com.renvinix.echeckit.utils.DaoHelper
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.Calendar

/**
 * A report is created from the list, filled in field by field in ReportActivity, refused
 * while invalid and saved for sending. A tall screen keeps every field row laid out.
 */
@Config(qualifiers = "w411dp-h2000dp")
class ReportEditTest : Harness() {
    private lateinit var main: MainActivity
    private val fields = R.id.dataPartsRecycler
    private val listFields = R.id.dataparts_list_recycler

    /** Each test here starts on the main screen, once its report list is shown. */
    @Before
    fun openList() {
        main = openMain(logIn())
        waitUntil("the report list") { rows().isNotEmpty() }
    }

    /** Taps the list's create button and opens the ReportActivity it starts. */
    private fun createDraft(): ReportActivity {
        main.findViewById<View>(R.id.fab).performClick()
        return next(main)
    }

    private fun rows(): List<View> = main.findViewById<RecyclerView>(R.id.recycler_view).let { r ->
        (0 until r.childCount).map { r.getChildAt(it) }.filter { it.findViewById<View>(R.id.report_title) != null }
    }

    private fun text(row: View, id: Int) = row.findViewById<TextView>(id).text.toString()

    /** The activities that [from] started since last asked, past the permission requests. */
    private fun started(from: Activity) = generateSequence { shadowOf(from).nextStartedActivity }.filter { it.component != null }.toList()

    /** Opens the activity of type [T] that [from] started, as the system would. */
    private inline fun <reified T : Activity> next(from: Activity): T =
            Robolectric.buildActivity(T::class.java, started(from).single { it.component!!.className == T::class.java.name }).setup().get()

    /** Hands the result of [done], once it finishes, back to [to], which started it. */
    private fun returnResult(done: Activity, to: Activity) {
        waitUntil("${done.javaClass.simpleName} to finish") { done.isFinishing }
        shadowOf(to).receiveResult(done.intent, shadowOf(done).resultCode, shadowOf(done).resultIntent)
        waitUntil("the result") { true }
    }

    /** The laid-out row at [position] of the list [id] of [activity]. */
    private fun row(activity: Activity, position: Int, id: Int = fields): View {
        val list = activity.findViewById<RecyclerView>(id)
        waitUntil("row $position") { list.findViewHolderForAdapterPosition(position) != null }
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun field(activity: Activity, position: Int, id: Int = fields) = row(activity, position, id).findViewById<EditText>(R.id.dataPartValue)

    /** Taps the searchable row at [position] and opens the table it starts. */
    private fun openTable(report: ReportActivity, position: Int, id: Int = fields): SearchableTableActivity {
        row(report, position, id).findViewById<View>(R.id.searchable_item).performClick()
        return next(report)
    }

    private fun choices(table: SearchableTableActivity) = (0 until table.findViewById<RecyclerView>(R.id.searchable_recycler).adapter!!.itemCount)
            .map { text(row(table, it, R.id.searchable_recycler), R.id.searchable_selectable_item) }

    private fun choose(table: SearchableTableActivity, name: String) =
            row(table, choices(table).indexOf(name), R.id.searchable_recycler).findViewById<View>(R.id.searchable_selectable_row).performClick()

    /** What the stored report holds for the data part [id]. */
    private fun stored(report: ReportActivity, id: String) =
            DaoHelper.session.reportDao.load(report.intent.getStringExtra("reportId")).dynamicAttributes[id]

    private fun storedValue(report: ReportActivity, id: String) = (stored(report, id) as Map<*, *>)["value"]

    private fun dialog() = ShadowDialog.getLatestDialog() as MaterialDialog

    private fun menu(activity: Activity) = activity.findViewById<Toolbar>(R.id.toolbar).menu

    @Test
    fun createButtonMakesDraftThatPagesItsSectionsAndBackKeepsOrDeletesIt() {
        var report = createDraft()
        val id = report.intent.getStringExtra("reportId")
        val draft = DaoHelper.session.reportDao.load(id)
        assertTrue(draft.isDraft)
        assertEquals(DaoHelper.session.reportTypeDao.loadAll().first().initialState.id, draft.stateId)

        val pager = report.findViewById<ViewPager>(R.id.container)
        val steps = report.findViewById<StepIndicator>(R.id.step_indicator)
        val save = report.findViewById<View>(R.id.saveButton)
        assertEquals(3, steps.stepsCount)
        assertEquals("Ubicación", report.supportActionBar!!.title)
        assertEquals(View.GONE, save.visibility)
        waitUntil("the delete action") { menu(report).findItem(R.id.action_delete) != null }
        assertNull(menu(report).findItem(R.id.action_undo))
        // The steps after the map need its commune first (LocationTest picks it from the map's list).
        pager.currentItem = 1
        assertEquals("Debe seleccionar comuna para continuar", dialog().contentView!!.text.toString())
        assertEquals(0, pager.currentItem)
        dialog().getActionButton(DialogAction.POSITIVE).performClick()
        report.selectedCommune = "Providencia"
        pager.currentItem = 1
        assertEquals("Datos generales", report.supportActionBar!!.title)
        assertEquals(1, steps.currentStepPosition)
        assertEquals(View.GONE, save.visibility)
        pager.currentItem = 2
        assertEquals("Fotografías", report.supportActionBar!!.title)
        assertEquals(View.VISIBLE, save.visibility)

        // Back walks the steps down to the first, where it asks whether to keep the draft.
        report.onBackPressed()
        report.onBackPressed()
        assertEquals(0, pager.currentItem)
        report.onBackPressed()
        assertEquals("¿Desea guardar este borrador?", dialog().contentView!!.text.toString())
        assertEquals("Borrar", dialog().getActionButton(DialogAction.NEGATIVE).text.toString())
        dialog().getActionButton(DialogAction.POSITIVE).performClick()
        returnResult(report, main)
        assertTrue(DaoHelper.session.reportDao.load(id).isDraft)

        // The user's own reports are under the second tab; a tap on the draft opens it again.
        main.findViewById<View>(R.id.rTodes).performClick()
        waitUntil("the draft's row") { rows().isNotEmpty() }
        assertEquals("Borrador", text(rows()[0], R.id.report_state))
        rows()[0].performClick()
        report = next(main)
        assertEquals(id, report.intent.getStringExtra("reportId"))
        shadowOf(report).clickMenuItem(R.id.action_delete)
        assertEquals("¿Estás seguro que quieres eliminar este borrador?", dialog().contentView!!.text.toString())
        dialog().getActionButton(DialogAction.POSITIVE).performClick()
        returnResult(report, main)
        assertNull(DaoHelper.session.reportDao.load(id))
        assertFalse(rows().any { text(it, R.id.report_state) == "Borrador" })
    }

    @Test
    fun undoOnAnUndoableStateGoesBackOneState() {
        // "Rechazo" is undoable and has one incoming transition, from "Enviado" (id 2).
        rows().first { text(it, R.id.report_state) == "Rechazo" }.performClick()
        val report = next<ReportActivity>(main)
        assertEquals("Rechazo", report.supportActionBar!!.title)
        field(report, 0).setText("Falta extintor")
        waitUntil("the undo action") { menu(report).findItem(R.id.action_undo) != null }
        shadowOf(report).clickMenuItem(R.id.action_undo)

        DaoHelper.session.clear()
        val stored = DaoHelper.session.reportDao.load(report.intent.getStringExtra("reportId"))
        assertEquals("2", stored.stateId)
        assertFalse(stored.dynamicAttributes.containsKey("23"))
        assertTrue(stored.dynamicAttributes.containsKey("1"))
        assertFalse(stored.modified)
        // The list reopens the report's PDF screen.
        returnResult(report, main)
        assertEquals(listOf(PdfActivity::class.java.name), started(main).map { it.component!!.className })
    }

    @Test
    fun commentSwitchDateAndListFieldsAreShownAndStored() {
        val report = createDraft()
        val name = field(report, 0)
        assertEquals("Nombre del local", name.hint)
        name.setText("x".repeat(70))
        assertEquals(60, name.text.length)
        name.setText("Almacén El Sol")
        assertEquals(1, name.maxLines)
        assertEquals("No hint", field(report, 1).hint)
        assertEquals(Int.MAX_VALUE, field(report, 1).maxLines)
        // Number, email, phone and rut keyboards; rut and currency masks.
        assertEquals(listOf(0x80002, 0x21, 0x3, 0x91), (2..5).map { field(report, it).inputType })
        field(report, 5).setText("123456785")
        field(report, 6).setText("15000")
        assertEquals("12.345.678-5", field(report, 5).text.toString())
        assertEquals("$15.000", field(report, 6).text.toString())
        row(report, 8).findViewById<SwitchCompat>(R.id.switch_value).performClick()

        row(report, 7).performClick()
        waitUntil("the date picker") { report.fragmentManager.findFragmentByTag("Datepickerdialog") != null }
        val picker = report.fragmentManager.findFragmentByTag("Datepickerdialog") as DatePickerDialog
        val year = Calendar.getInstance().get(Calendar.YEAR) + 1
        picker.onDayOfMonthSelected(year, 5, 15)
        picker.dialog.findViewById<View>(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok).performClick()
        waitUntil("the date") { text(row(report, 7), R.id.date_value) == "15/6/$year" }

        assertEquals(listOf("Almacén El Sol", "12.345.678-5", "$15.000", "15/6/$year", "true"),
                (listOf("1") + (6..9).map { "$it" }).map { storedValue(report, it) })
        val time = (stored(report, "8") as Map<*, *>)["time"] as Long
        assertEquals(year, Calendar.getInstance().apply { timeInMillis = time }.get(Calendar.YEAR))

        // The list field's own rows: one missing its required activity is refused.
        val saveRow = row(report, 14).findViewById<View>(R.id.fab_save_activity)
        saveRow.performClick()
        assertEquals("Debe Completar los campos requeridos", ShadowToast.getTextOfLatestToast())
        field(report, 1, listFields).setText("Fiscalización del local")
        field(report, 2, listFields).setText("2")
        val table = openTable(report, 3, listFields)
        assertEquals(listOf("Capacitación", "Fiscalización", "Notificación"), choices(table))
        choose(table, "Notificación")
        returnResult(table, report)
        assertEquals("Notificación", text(row(report, 3, listFields), R.id.searchable_value))
        saveRow.performClick()
        assertEquals("Se ha guardado la actividad", ShadowToast.getTextOfLatestToast())
        waitUntil("the activity on the server") { server.activities().size == 1 }
        val sent = server.activities()[0]
        assertEquals("15", sent.get("datapart").asString)
        assertEquals("Fiscalización del local", sent.getAsJsonObject("activity").getAsJsonObject("17").get("value").asString)
        assertEquals(1, (stored(report, "15") as List<*>).size)
        assertEquals("", field(report, 1, listFields).text.toString())

        // The activities dialog lists the saved rows (its button shows once the report is no draft).
        row(report, 14).findViewById<View>(R.id.show_activities).performClick()
        waitUntil("the activities dialog") { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.recycler_activities) != null }
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("ACTIVIDADES", dialog.findViewById<TextView>(R.id.dialog_title).text.toString())
        val activities = dialog.findViewById<RecyclerView>(R.id.recycler_activities)
        waitUntil("the activity's row") { activities.childCount == 1 }
        // A row shows two of the activity's values, in the order its map keeps them.
        val shown = listOf(R.id.activity_item_name, R.id.activity_item_value).map { text(activities.getChildAt(0), it) }
        assertTrue(shown.toString(), listOf("Fiscalización del local", "2", "Notificación").containsAll(shown) && shown.toSet().size == 2)
    }

    @Test
    fun searchableTablesTakeSingleMultipleOtherParentUserAndCommuneChoices() {
        var report = createDraft()
        // A child table waits for its parent's choice.
        row(report, 10).findViewById<View>(R.id.searchable_item).performClick()
        assertEquals("Rubros no seleccionado", ShadowToast.getTextOfLatestToast())
        assertTrue(started(report).isEmpty())

        var table = openTable(report, 9)
        assertEquals(View.GONE, table.fab.visibility)
        assertEquals(listOf("Alimentos", "Comercio", "Otro rubro"), choices(table))
        choose(table, "Otro rubro")
        val other = ShadowDialog.getLatestDialog() as AlertDialog
        other.findViewById<EditText>(R.id.searchable_other_value)!!.setText("Minería")
        other.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        returnResult(table, report)
        assertEquals(mapOf("value" to "Minería", "is_other" to true), stored(report, "10"))
        assertEquals("Minería", text(row(report, 9), R.id.searchable_value))

        table = openTable(report, 9)
        choose(table, "Comercio")
        returnResult(table, report)
        assertEquals(mapOf("value" to "Comercio", "id" to 7), stored(report, "10"))
        assertEquals(listOf("Ferretería"), choices(openTable(report, 10)))
        // The draft kept past its delayed local save, then read back from the database as a restarted app does:
        // the parent's id is now a Double.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        report.onBackPressed()
        dialog().getActionButton(DialogAction.POSITIVE).performClick()
        returnResult(report, main)
        DaoHelper.session.clear()
        report = Robolectric.buildActivity(ReportActivity::class.java, report.intent).setup().get()
        assertEquals(listOf("Ferretería"), choices(openTable(report, 10)))

        table = openTable(report, 11)
        assertEquals(View.VISIBLE, table.fab.visibility)
        choose(table, "Sin patente")
        choose(table, "Extintor vencido")
        // A search that hides a chosen item leaves it chosen.
        (menu(table).findItem(R.id.action_search).actionView as SearchView).setQuery("patente", false)
        table.fab.performClick()
        returnResult(table, report)
        assertEquals("Extintor vencido, Sin patente", text(row(report, 11), R.id.searchable_value))

        // The supervisor selector lists the users of its role only; it needs no collection.
        DaoHelper.session.dataPartDao.load("13").apply { collectionId = null }.update()
        assertEquals(listOf("Pedro Supervisor"), choices(openTable(report, 12)))

        // The establishments are those of the commune chosen on the map, then narrowed by the search.
        report.selectedCommune = "Providencia"
        table = openTable(report, 13)
        assertEquals(listOf("E-001 - Almacén El Sol - PROVIDENCIA"), choices(table))
        val search = menu(table).findItem(R.id.action_search).actionView as SearchView
        search.setQuery("Espiga", false)
        assertEquals(emptyList<String>(), choices(table))
        search.setQuery("sol", false)
        choose(table, "E-001 - Almacén El Sol - PROVIDENCIA")
        returnResult(table, report)
        assertEquals("E-001 - Almacén El Sol - PROVIDENCIA", text(row(report, 13), R.id.searchable_value))
    }

    /** On a phone's screen the rows past the first few are bound only once scrolled to. */
    @Test
    @Config(qualifiers = "w411dp-h480dp")
    fun aDateRowFirstBoundAfterAFailedSaveShowsItsError() {
        // Próxima visita made required.
        DaoHelper.session.dataPartDao.load("8").apply { required = true }.update()
        val report = createDraft()
        report.selectedCommune = "Providencia"
        report.findViewById<ViewPager>(R.id.container).currentItem = 2
        report.findViewById<View>(R.id.buttonSecondNext).performClick()
        report.findViewById<RecyclerView>(fields).scrollToPosition(7)
        assertEquals("Campo obligatorio", row(report, 7).findViewById<TextView>(R.id.date_value).error)
    }

    @Test
    fun aListSwitchShowsItsOwnValueOnceItsActivityIsSaved() {
        // The list's Horas made a switch.
        DaoHelper.session.dataPartDao.load("18").apply { dataPartType = "switch" }.update()
        val report = createDraft()
        row(report, 2, listFields).findViewById<View>(R.id.switch_value).performClick()
        field(report, 1, listFields).setText("Notificación al titular")
        row(report, 14).findViewById<View>(R.id.fab_save_activity).performClick()
        assertEquals("Se ha guardado la actividad", ShadowToast.getTextOfLatestToast())
        assertEquals("true", ((((stored(report, "15") as List<*>)[0] as Map<*, *>)["18"]) as Map<*, *>)["value"])
        // The next activity starts with the switch off, as its value is.
        assertFalse(row(report, 2, listFields).findViewById<SwitchCompat>(R.id.switch_value).isChecked)
    }

    @Test
    fun saveListsEveryErrorOnceThenSendsTheValidReport() {
        // Infracciones made required, so that a table left with no item is refused too.
        DaoHelper.session.dataPartDao.load("12").apply { required = true }.update()
        val report = createDraft()
        val id = report.intent.getStringExtra("reportId")
        field(report, 3).setText("ana@")
        field(report, 4).setText("abc")
        field(report, 5).setText("111111112")
        var table = openTable(report, 11)
        table.fab.performClick()
        returnResult(table, report)
        report.selectedCommune = "Providencia"
        report.findViewById<ViewPager>(R.id.container).currentItem = 2
        report.findViewById<View>(R.id.buttonSecondNext).performClick()

        val toast = ShadowToast.getTextOfLatestToast()
        for (message in listOf("Revisar campos con error", "Debes seleccionar una imagen en Fotografías",
                "Debes obtener al menos 1 imagen", "Debes guardar tu ubicación en el mapa")) {
            assertTrue(toast, toast.contains(message))
        }
        assertFalse(report.isFinishing)
        val errors = listOf("Campo obligatorio", "Campo obligatorio", null, "Formato de email incorrecto",
                "Número de teléfono inválido", "Rut inválido")
        assertEquals(errors, (0..5).map { field(report, it).error?.toString() })
        assertEquals("Campo obligatorio", row(report, 9).findViewById<TextView>(R.id.searchable_value).error)
        assertEquals("Debes seleccionar al menos 1 item", row(report, 11).findViewById<TextView>(R.id.searchable_value).error)

        listOf("Almacén El Sol", "Av. Providencia 100", "", "ana@echeckit.test", "+56912345678", "123456785")
                .forEachIndexed { position, text -> field(report, position).setText(text) }
        table = openTable(report, 9)
        choose(table, "Comercio")
        returnResult(table, report)
        table = openTable(report, 11)
        choose(table, "Sin patente")
        table.fab.performClick()
        returnResult(table, report)
        // A selected photo of this state and the map's location, as the gallery and map sections store them.
        val draft = DaoHelper.session.reportDao.load(id)
        val photo = Image("p1", "/tmp/p1.jpg", null, "", true, false, id, draft.stateId)
        draft.images.add(photo)
        DaoHelper.session.imageDao.insertInTx(photo)
        draft.setLocation(Report.Location().apply { latitude = -33.43; longitude = -70.61; commune = "Providencia" }, true)
        report.findViewById<View>(R.id.buttonSecondNext).performClick()

        assertTrue(report.isFinishing)
        DaoHelper.session.clear()
        val stored = DaoHelper.session.reportDao.load(id)
        assertTrue(stored.isSyncing && stored.modified)
        assertNotNull(stored.finishedAt)
        val job = JobManager.instance().getAllJobRequestsForTag(ReportSyncJob.TAG).single()
        assertEquals(id, job.extras.getString("reportId", null))
        returnResult(report, main)
        main.findViewById<View>(R.id.rTodes).performClick()
        waitUntil("the report's row") { rows().isNotEmpty() }
        assertEquals("Borrador (Enviando)", text(rows()[0], R.id.report_state))
        assertEquals("Almacén El Sol", text(rows()[0], R.id.report_title))
    }

    @Test
    fun saveOnTheLastOfFivePagesMarksTheFieldsPageToo() {
        // Two more photo sections: on the fifth page the pager has let the map's page go.
        val photos = DaoHelper.session.sectionDao.load("2")
        for (n in 4..5) DaoHelper.session.sectionDao.insert(Section("9$n", "Fotos $n", "gallery", photos.stateId, photos.config, n))
        val report = createDraft()
        report.selectedCommune = "Providencia"
        // Paged as the user swipes, one page at a time, there and back and there again: the map's page is made again
        // on the way back and let go once more.
        for (page in listOf(1, 2, 3, 4, 3, 2, 1, 2, 3, 4)) report.findViewById<ViewPager>(R.id.container).currentItem = page
        report.findViewById<View>(R.id.buttonSecondNext).performClick()
        assertFalse(report.isFinishing)
        assertEquals("Campo obligatorio", field(report, 0).error?.toString())
    }
}
