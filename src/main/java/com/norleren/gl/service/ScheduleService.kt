package com.norleren.gl.service

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.norleren.gl.backend.notifications.PushNotification

/**
 * Sends a push that could not go out at once (PushNotification.defer queues it with a network
 * constraint): the input data carries its type "t", value "v" and target "to".
 */
class ScheduleService(ctx: Context, params: WorkerParameters) : Worker(ctx, params) {
    override fun doWork(): Result {
        val type = inputData.getInt("t", 0)
        val value = inputData.getString("v") ?: ""
        PushNotification(type, value).send(inputData.getString("to"))
        return Result.success()
    }
}
