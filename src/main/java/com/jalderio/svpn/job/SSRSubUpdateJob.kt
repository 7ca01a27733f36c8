/*
 * Every six hours, on any network, fetches the subscription URL saved under V2ray_link and passes
 * the body to LineRepository.updateLines. onStartJob returns true so the job stays alive while the
 * OkHttp call runs. Each outcome ends in jobFinished: a network failure or non-2xx status asks for
 * a reschedule, and a successful empty body does not.
 */
package com.jalderio.svpn.job

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import com.galsatix.vpn.repository.LineRepository
import com.jalderio.svpn.ShadowsocksApplication
import com.jalderio.vpn.http.ApiManager
import com.jalderio.vpn.util.PrefersUtil
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * Refetches the saved subscription (V2ray_link) into the line list now and then.
 */
class SSRSubUpdateJob : JobService() {

    override fun onStartJob(params: JobParameters): Boolean {
        val url = PrefersUtil.getString(PrefersUtil.V2ray_link)
        // No saved link: returning false tells the scheduler the job is already done.
        if (url.isEmpty()) return false
        ApiManager.getAsync(url, object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                jobFinished(params, true)
            }

            override fun onResponse(call: Call, response: Response) {
                val links = response.body?.string().orEmpty()
                if (response.isSuccessful && links.isNotEmpty()) LineRepository.updateLines(links)
                // A 200 with an empty body finishes without retry and leaves the lines unchanged.
                jobFinished(params, !response.isSuccessful)
            }
        })
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        // Asks the scheduler to run the job again if the system stops it before jobFinished.
        return true
    }

    companion object {
        private const val JOB_ID = 4096

        /**
         * Schedules the periodic job unless it is already pending.
         */
        fun schedule() {
            val app = ShadowsocksApplication.apps
            val scheduler = app.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            // A pending job with this id is left alone, so repeated calls do not replace it and
            // restart its period.
            if (scheduler.getPendingJob(JOB_ID) != null) return
            scheduler.schedule(
                JobInfo.Builder(JOB_ID, ComponentName(app, SSRSubUpdateJob::class.java))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPeriodic(TimeUnit.HOURS.toMillis(6))
                    .build()
            )
        }
    }
}
