package com.selsalix.motionvibe

import android.os.Looper
import com.selsalix.motionvibe.stub.ClubServer
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Starts the web service stand-in on loopback for each test and points the app at it. */
abstract class ClubTest {
    private lateinit var server: ClubServer
    val app get() = RuntimeEnvironment.getApplication() as App

    @Before
    fun startServer() {
        server = ClubServer()
        System.setProperty("api.url", server.url)
        Flavor.flavor = Flavor.clubcenter
    }

    @After
    fun stopServer() = server.close()

    fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /** Runs the main thread's work, while requests finish on their own threads, until the condition holds. */
    fun settle(condition: () -> Boolean) {
        repeat(250) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (condition()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }
}
