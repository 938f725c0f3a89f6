package com.bradatec.driver

import java.io.File
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * Test harness for the stand-in for the app's server (stubs/server/server.js).
 *
 * [start] makes the server run for this JVM: it reuses one already listening on stub.ip:443,
 * otherwise it makes the certificates and node_modules when missing and starts node, which exits
 * when this JVM ends (its stdin pipe closes; a shutdown hook also destroys it).
 * [reset] reloads the server's state before a test. [post] / [get] call the server's /sim/ part.
 * The test JVM reaches https://api.example through the hosts file and trust store set in the pom.
 * org.json here is android-all's: call these from Robolectric tests only.
 */
object StubServer {
    private val stubDir = File(System.getProperty("stub.dir") ?: "stubs/server").absoluteFile
    private val certDir = File(System.getProperty("cert.dir") ?: "target/certs").absoluteFile
    /** The loopback address the hosts file points at (the pom's stub.ip). */
    private val ip = System.getProperty("stub.ip") ?: "127.0.0.1"
    private val log = File(certDir.parentFile, "stub-server-$ip.log")
    private var proc: Process? = null
    private var ready = false

    @JvmStatic
    @Synchronized
    fun start() {
        if (ready) return
        if (!File(certDir, "trust.p12").exists()) run("bash", File(stubDir, "certs.sh").path, certDir.path)
        if (!listening()) {
            if (!File(stubDir, "node_modules/socket.io").isDirectory) run("npm", "install", "--no-audit", "--no-fund")
            val pb = ProcessBuilder("node", "server.js", "--exit-with-stdin").directory(stubDir)
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(log))
            pb.environment()["CERT_DIR"] = certDir.path
            pb.environment()["HOST"] = ip
            val p = pb.start()
            proc = p
            Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
        }
        // Counted tries, not clock time: Robolectric may fake the clock.
        for (i in 0 until 150) {
            try { call("GET", "/sim/state", null); ready = true; return } catch (e: Exception) {
                if (proc?.isAlive == false) break
                Thread.sleep(200)
            }
        }
        throw IllegalStateException("The stand-in server did not answer on $ip:443; see $log")
    }

    /** Reloads the server's state from the shipped data, or from [dataFile] (relative to the project), and drops held offers. */
    @JvmStatic
    @JvmOverloads
    fun reset(dataFile: String? = null) {
        start()
        // Offers are held process-wide, and the test JVM outlives each test's app.
        com.bradatec.driver.engine.OfferCenter.clear()
        val body = JSONObject()
        if (dataFile != null) body.put("dataFile", File(dataFile).let { if (it.isAbsolute) it else File(System.getProperty("user.dir"), dataFile) }.path)
        post("/sim/reset", body)
    }

    @JvmStatic
    @JvmOverloads
    fun post(path: String, json: Any = "{}"): JSONObject { start(); return call("POST", path, json.toString()) }

    @JvmStatic
    fun get(path: String): JSONObject { start(); return call("GET", path, null) }

    private fun call(method: String, path: String, body: String?): JSONObject {
        val c = URL("https://api.example$path").openConnection() as HttpURLConnection
        c.requestMethod = method; c.connectTimeout = 3000; c.readTimeout = 10000
        c.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
        if (body != null) { c.doOutput = true; c.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) } }
        val code = c.responseCode
        val text = (if (code >= 400) c.errorStream else c.inputStream)?.bufferedReader()?.use { it.readText() } ?: ""
        c.disconnect()
        return JSONObject(text.ifEmpty { "{}" }).put("httpStatus", code)
    }

    private fun listening(): Boolean = try {
        Socket().use { it.connect(InetSocketAddress(ip, 443), 500) }; true
    } catch (e: Exception) { false }

    private fun run(vararg cmd: String) {
        log.parentFile.mkdirs()
        val p = ProcessBuilder(*cmd).directory(stubDir).redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.appendTo(log)).start()
        check(p.waitFor(5, TimeUnit.MINUTES) && p.exitValue() == 0) { "${cmd.joinToString(" ")} failed; see $log" }
    }
}
