package com.renvinix.echeckit

import android.support.multidex.MultiDexApplication

import com.renvinix.echeckit.jobs.ReportJobCreator
import com.renvinix.echeckit.network.RestAdapter
import com.renvinix.echeckit.utils.DaoHelper
import com.renvinix.echeckit.utils.Session
import com.crashlytics.android.Crashlytics
import com.evernote.android.job.JobManager

import io.fabric.sdk.android.Fabric

/**
 * Application setup: initializes the database helper, crash reporting, the REST client,
 * the session and the job creator.
 */
class EcheckitApplication : MultiDexApplication(){
    /**
     * Runs before any activity starts, so the database helper, REST client and session are ready
     * before MainActivity reads Session.instance or DaoHelper.session.
     */
    override fun onCreate() {
        super.onCreate()
        DaoHelper.initialize(this)
        Fabric.with(this, Crashlytics())
        RestAdapter.loadInstance(this)
        Session.loadInstance(this)
        JobManager.create(this).addJobCreator(ReportJobCreator())
    }
}
