/*
 * End-to-end tests run the SDK against a MockWebServer whose dispatcher always answers
 * {"serverTime":42}, or 500 for any path ending in failingPath. Hooks push heartbeat times and
 * failed operation names into a blocking queue. Each test reads request bodies from the server in
 * arrival order, so assertions depend on which request comes next. tearDown stops heartbeats and
 * closes the server after each test.
 */
package io.almetro

import androidx.sqlite.driver.bundled.BundledSQLiteDriver
import androidx.sqlite.execSQL
import io.almetro.api.AlmeTroDeviceContextProvider
import io.almetro.config.AlmeTroConfig
import io.almetro.domain.DeviceGeolocationData
import io.almetro.internal.persistence.AlmeTroDatabase
import io.almetro.internal.persistence.AppStateEntity
import io.almetro.runtime.AlmeTroHooks
import java.nio.file.Files
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.runBlocking
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import org.junit.After
import org.junit.Assert.*
import org.junit.Test

class AlmeTroTest {
    /**
     * JUnit creates a new instance per test, so each test gets its own directory and database
     * file.
     */
    private val dir = Files.createTempDirectory("almetro")
    /**
     * Volatile because the server's dispatcher threads read it while the test thread changes it.
     */
    @Volatile private var failingPath = "none"
    /**
     * A blocking queue lets the test thread wait, with a timeout, for hook calls made on other
     * threads.
     */
    private val events = LinkedBlockingQueue<String>()
    private val hooks = object : AlmeTroHooks {
        override fun onHeartbeat(serverTime: Long) { events.add("beat $serverTime") }
        override fun onError(operation: String, error: Throwable) { events.add(operation) }
    }
    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                MockResponse(if (request.url.encodedPath.endsWith(failingPath)) 500 else 200, body = """{"serverTime":42}""")
        }
        start()
    }
    /**
     * The trailing slash keeps relative request paths under /v1/, and the 300 ms interval makes
     * heartbeats arrive quickly.
     */
    private val config get() = AlmeTroConfig(server.url("/v1/").toString(), "pub", "key", "app", "dev", "$dir/db", 300)

    private fun body() = server.takeRequest(5, SECONDS)!!.body!!.utf8()
    /**
     * Takes the next request and cuts out the value of its "deviceId" JSON field.
     */
    private fun deviceId() = body().substringAfter(""""deviceId":"""").substringBefore("\"")

    @After
    fun tearDown() {
        AlmeTro.shutdown()
        server.close()
    }

    @Test
    fun registersOnceWithASignedRequestAndRetriesWithTheSameIdAfterAFailure() {
        failingPath = "registration"
        AlmeTro.initialize(config, hooks)
        val failed = body()
        // While registration fails, the first reported failure is expected under the operation
        // name "heartbeat".
        assertEquals("heartbeat", events.poll(5, SECONDS))
        failingPath = "none"
        val request = server.takeRequest(5, SECONDS)!!
        val body = request.body!!.utf8()
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec("key".toByteArray(), "HmacSHA256")) }
        val signed = mac.doFinal((request.headers["X-Request-Time"] + body).toByteArray())
        assertEquals(signed.joinToString("") { "%02x".format(it) }, request.headers["X-Signature"])
        // Everything after the first comma must match, which leaves out createdAt, so the retry
        // reuses the failed attempt's deviceId.
        assertEquals(failed.substringAfter(","), body.substringAfter(","))
        // Without a provider, Gson omits the null geolocation and technicalAttributes, so name
        // ends the body.
        assertTrue(body.endsWith(""""name":"dev"}"""))
    }

    @Test
    fun migrationKeepsTheRegisteredRowWithAClientId() = runBlocking {
        BundledSQLiteDriver().open("$dir/db").apply {
            execSQL("CREATE TABLE app_state (id INTEGER PRIMARY KEY, isAlreadyRegistered INTEGER, clientId TEXT)")
            prepare("INSERT INTO app_state VALUES (?, ?, ?), (?, ?, ?), (?, ?, ?)").use { statement ->
                listOf("1", "0", "a", "2", "1", "b", "3", "1", "").forEachIndexed { i, value -> statement.bindText(i + 1, value) }
                statement.step()
            }
            execSQL("PRAGMA user_version = 2")
        }.close()
        // Of the three rows stored at schema version 2, opening the database is expected to leave
        // id 1 with registration true and client id "b".
        assertEquals(AppStateEntity(1, true, "b"), AlmeTroDatabase.open("$dir/db").appStateDao().get())
    }

    @Test
    fun initializeRegistersThenSendsHeartbeatsUntilShutdown() {
        AlmeTro.initialize(config, hooks, object : AlmeTroDeviceContextProvider {
            override fun geolocationData() = DeviceGeolocationData(1.5, 2.5)
            override fun metadata() = mapOf("k" to "v")
        })
        val id = deviceId()
        assertTrue(body().endsWith(
            """"appId":"app","clientId":"$id","geolocationData":{"latitude":1.5,"longitude":2.5},"metadata":{"k":"v"}}"""))
        assertEquals("beat 42", events.poll(5, SECONDS))
        body()
        AlmeTro.shutdown()
        // 800 ms covers more than two 300 ms intervals, so any heartbeat after shutdown would push
        // the count past the three requests already read.
        Thread.sleep(800)
        assertEquals(3, server.requestCount)
    }

    @Test
    fun failedHeartbeatReachesOnErrorAndTheNextTickStillSends() {
        failingPath = "heartbeat"
        AlmeTro.initialize(config, hooks)
        // Two heartbeat failures in a row show that a failed tick does not stop later ticks.
        assertEquals("heartbeat", events.poll(5, SECONDS))
        assertEquals("heartbeat", events.poll(5, SECONDS))
    }

    @Test
    fun updateDeviceContextPostsWithTheClientIdAndSwallowsFailures() = runBlocking {
        AlmeTro.initialize(config.copy(heartbeatIntervalMillis = 60_000), hooks)
        AlmeTro.deviceContext.updateDeviceContext(DeviceGeolocationData(3.0, 4.0), mapOf("a" to "b"))
        val id = deviceId()
        // The context update and the first heartbeat may arrive in either order, so either of the
        // next two bodies may match.
        assertTrue(List(2) { body() }.any {
            it.endsWith(""""clientId":"$id","geolocationData":{"latitude":3.0,"longitude":4.0},"metadata":{"a":"b"}}""")
        })
        failingPath = "context"
        AlmeTro.deviceContext.updateDeviceContext(null, null)
        // Checked right after the call returns, so this relies on onError having run before
        // updateDeviceContext returned, and on the failure not being thrown.
        assertTrue("updateDeviceContext" in events)
    }
}
