/*
 * Owns one VideoRecorder for the activity's lifetime, writing into the app's files directory and
 * releasing it on destroy before the platform teardown.
 */
package com.maikalottech.mcarrofpv

import android.app.Activity
import android.os.Bundle
import app.channel.CallbackDispatcher

class MainActivity : Activity() {
    /**
     * Null before onCreate and after onDestroy.
     */
    var recorder: VideoRecorder? = null

    /** The handler of the recorder channel, for the host to call. */
    val recorderChannel = CallbackDispatcher(this, 0)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        recorder = VideoRecorder(filesDir)
    }

    override fun onDestroy() {
        recorder?.release()
        recorder = null
        super.onDestroy()
    }
}
