package com.renvinix.echeckit.utils

import android.content.Context
import android.os.AsyncTask
import android.os.Environment
import timber.log.Timber
import java.io.File
import java.lang.ref.WeakReference

/**
 * Helper class to delete cache data. It deletes by default pictures, data and the db generated with green dao.
 */
object Cache {
    /**
     * Deletes all the cache managed by the app.
     *
     * @param context
     * The current context on which to perform the cache deletion.
     */
    fun deleteCache(context: Context) {
        // The task holds the context only weakly, so if it is collected before the task runs,
        // nothing is deleted.
        CacheClearTask(context).execute()
    }

    /**
     * Deletes a folder's internal files, and the folder itself when at least one of its entries was deleted.
     *
     * @param dir
     * The directory to delete.
     * @return Whether the directory was deleted or not.
     */
    private fun deleteDir(dir: File?): Boolean {
        return if (dir != null && dir.isDirectory) {
            val children = dir.list()
            val results = children.map { deleteDir(File(dir, it)) }
            // A directory is deleted only when at least one entry was deleted, so an empty
            // directory is kept and returns false.
            if (!results.none { it }) {
                dir.delete()
            } else {
                false
            }
        } else if (dir != null && dir.isFile) {
            dir.delete()
        } else {
            false
        }
    }

    /**
     * Executes the deletion task on a background thread.
     */
    private class CacheClearTask(context: Context) : AsyncTask<Void, Void, Void>() {
        private val mContext: WeakReference<Context> = WeakReference(context)

        override fun doInBackground(vararg params: Void?): Void? {
            val context = mContext.get()
            if (context != null) {
                try {
                    deleteDir(context.cacheDir)
                    deleteDir(context.externalCacheDir)
                    deleteDir(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES))
                } catch (e: Exception) {
                    Timber.e(e.message)
                }

                // Image files must be deleted before the tables are dropped, because the rows are
                // what locate the files.
                val images = DaoHelper.session.imageDao.loadAll()
                for (image in images) {
                    image.deleteFile()
                }
                DaoHelper.dropAll()
            }
            return null
        }

        override fun onPostExecute(result: Void?) {
            mContext.clear()
        }
    }
}
