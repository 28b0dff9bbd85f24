package com.renvinix.echeckit.jobs

import com.evernote.android.job.Job
import com.evernote.android.job.JobCreator

/**
 * Clase utilitaria para el proceso de creación de trabajo en segundo plano para una denuncia
 */
class ReportJobCreator : JobCreator {
    /**
     * Método que crea el trabajo en segundo plano para enviar información a un servicio externo
     * @param tag Etiqueta del proceso en segundo plano
     */
    override fun create(tag: String): Job? {
        // Only ReportSyncJob.TAG yields a job; any other tag returns null, so nothing is created
        // for it.
        when (tag) {
            ReportSyncJob.TAG ->
                return ReportSyncJob()
            else ->
                return null
        }
    }
}
