/*
 * One test opens the main screen after a login, so that the organisation and the reports are
 * stored, then walks the stored entities through their greenDAO relations. It checks that each
 * report's state matches its stateId. It follows the report type's initial state through its
 * sections and through transitions in both directions. It compares a section's ordered data parts
 * with its join rows, and checks list data parts and a child collection against their parents.
 */
package com.renvinix.echeckit

import com.renvinix.echeckit.utils.DaoHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * The organisation and the reports as login and the list store them (DaoHelper.saveIncluded, the
 * report DAO), read back through the entities' relations.
 */
class StorageTest : Harness() {
    @Test
    fun storedOrganisationReadsBackThroughTheRelations() {
        openMain(logIn())
        val session = DaoHelper.session
        val reports = session.reportDao.loadAll()
        assertTrue(reports.isNotEmpty() && reports.all { it.state.id == it.stateId })
        val type = session.reportTypeDao.loadAll().single()
        val initial = type.initialState
        assertEquals("Ingreso", initial.name)
        assertEquals(listOf("Ubicación", "Datos generales", "Fotografías"), initial.sections.map { it.name })
        assertEquals("Enviado", initial.outgoingTransitions.single().nextState.name)
        val sent = initial.outgoingTransitions.single().nextState
        assertEquals(listOf("Aprobación", "Rechazo"), sent.outgoingTransitions.map { it.nextState.name }.sorted())
        assertEquals("Enviado", session.stateDao.loadAll().first { it.name == "Rechazo" }.incomingTransitions.single().previousState.name)

        val fields = initial.sections[1]
        // The section's join rows sorted by position must give the same ids, in the same order, as
        // the dataParts relation.
        assertEquals(fields.sectionDataParts.sortedBy { it.position }.map { it.dataPart.id }, fields.dataParts.map { it.id })
        val list = session.dataPartDao.loadAll().first { it.dataPartType == "list" }
        assertTrue(list.listDataParts.isNotEmpty() && list.listDataParts.all { it.listId == list.id })

        val child = session.collectionDao.loadAll().first { it.parentCollectionId != null }
        assertEquals("Rubros", child.parentCollection.name)
        assertTrue(child.items.all { it.parentItemId != null } && child.items.isNotEmpty())
        assertEquals(child.id, session.dataPartDao.loadAll().first { it.collectionId == child.id }.collection.id)
    }
}
