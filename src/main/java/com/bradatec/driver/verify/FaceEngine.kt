/*
 * Compares two face photos by running a face-recognition script in a hidden WebView and passing
 * the distance between their face descriptors to a callback. The page's script calls the Native
 * bridge's ready() once it has run, which sets loaded and starts any match waiting in queued.
 * match stores the callback, then evaluates matchFaces in the page. The promise result comes back
 * through done(), which parses the JSON and hands the stored callback either a distance or an
 * error code.
 */
package com.bradatec.driver.verify

import android.content.Context
import android.webkit.JavascriptInterface
import android.webkit.WebView
import org.json.JSONObject

/**
 * Runs face-api.js inside a hidden WebView: loads the models once (local vendor
 * path first, then the CDN as fallback), computes descriptors for the live and
 * the master photo, and returns their euclidean distance.
 */
class FaceEngine(ctx: Context) {
    /**
     * The WebView is shown through view and released by destroy.
     */
    private val web = WebView(ctx)
    /**
     * Callback for the pending match; done() takes it and clears it, so each stored callback is
     * invoked at most once.
     */
    private var resultCallback: ((Double?, String?) -> Unit)? = null
    /**
     * loaded is set by ready(); queued holds a match run that arrived before then.
     */
    private var loaded = false
    private var queued: (() -> Unit)? = null

    val view: WebView get() = web

    init {
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        web.addJavascriptInterface(object {
            // Bridge methods are called off the main thread, so both post back to the WebView's
            // thread before touching these fields.
            @JavascriptInterface fun ready() { web.post { loaded = true; queued?.invoke(); queued = null } }
            @JavascriptInterface fun done(json: String) {
                web.post {
                    // The field is cleared before invoking, so a callback that calls match again
                    // keeps its new callback.
                    val cb = resultCallback; resultCallback = null
                    try {
                        val o = JSONObject(json)
                        // Example: {"err":"LIVE_NO_FACE"} gives callback(null, "LIVE_NO_FACE");
                        // JSON without err gives "FAILED", and unparsable JSON also gives
                        // "FAILED".
                        if (o.has("distance")) cb?.invoke(o.getDouble("distance"), null)
                        else cb?.invoke(null, o.optString("err", "FAILED"))
                    } catch (e: Exception) { cb?.invoke(null, "FAILED") }
                }
            }
        }, "Native")
        // The base URL gives the page an origin, so root-relative paths such as the vendor script
        // resolve against it.
        web.loadDataWithBaseURL("https://app.example", HTML, "text/html", "UTF-8", null)
    }

    /**
     * Both arguments are image sources the page's Image can load, such as Photos.toDataUrl output.
     * Errors include MASTER_NO_FACE, LIVE_NO_FACE or a stringified script error such as a timeout.
     */
    fun match(liveDataUrl: String, masterDataUrl: String, callback: (Double?, String?) -> Unit) {
        resultCallback = callback
        // JSONObject.quote turns each URL into a JavaScript string literal, and a rejection
        // becomes an {err} object so that failure also reaches done.
        val run = {
            web.evaluateJavascript(
                "matchFaces(${JSONObject.quote(liveDataUrl)}," +
                        "${JSONObject.quote(masterDataUrl)})" +
                        ".then(function(r){Native.done(JSON.stringify(r))})" +
                        ".catch(function(e){Native.done(JSON.stringify({err:String(e)}))})", null)
        }
        // Before ready(), the run is parked in queued and ready() starts it.
        if (loaded) run() else queued = run
    }

    fun destroy() {
        // Any exception from destroy is swallowed.
        try { web.destroy() } catch (_: Exception) {}
    }

    /**
     * loadModels makes three attempts: the local vendor path first, then the remote source twice.
     * Each attempt has a 30 s script timeout and a 60 s model timeout, with a 1.5 s pause after
     * each failure. A final failure resets the cached promise, so a later match retries.
     * descriptor scales images to at most 480 px on the longer side. When the first pass finds no
     * face, it retries detection with a larger input size and a lower threshold. The master photo
     * is checked before the live one.
     */
    companion object {
        // Page that loads face-api.js and exposes matchFaces(live, master);
        // it calls Native.ready() once the script has run.
        private const val HTML = """<!doctype html><html><body><script>
function loadScript(src){return new Promise(function(res,rej){var s=document.createElement('script');s.src=src;s.onload=res;s.onerror=function(){rej(new Error('script'))};document.head.appendChild(s);});}
function timeout(p,ms,l){return Promise.race([p,new Promise(function(_,rej){setTimeout(function(){rej(new Error(l+' timeout'))},ms)})]);}
var ready=null;
function loadModels(){
  if(!ready){ready=(async function(){
    var S=[['/vendor/face-api/face-api.js','/vendor/face-api/model/'],['https://cdn.jsdelivr.net/npm/@vladmandic/face-api@1.7.13/dist/face-api.js','https://cdn.jsdelivr.net/npm/@vladmandic/face-api@1.7.13/model/']];
    var last=null;
    for(var a=1;a<=3;a++){var src=S[Math.min(a-1,1)];
      try{await timeout(loadScript(src[0]),30000,'script');
        await timeout(Promise.all([faceapi.nets.tinyFaceDetector.loadFromUri(src[1]),faceapi.nets.faceLandmark68Net.loadFromUri(src[1]),faceapi.nets.faceRecognitionNet.loadFromUri(src[1])]),60000,'model');
        return;}catch(e){last=e;await new Promise(function(r){setTimeout(r,1500)});}}
    throw new Error('MODELS '+(last&&last.message));
  })().catch(function(e){ready=null;throw e;});}
  return ready;
}
function loadImage(src){return new Promise(function(res,rej){var i=new Image();i.onload=function(){res(i)};i.onerror=function(){rej(new Error('image'))};i.src=src;});}
function prep(img){var w=img.naturalWidth||480,h=img.naturalHeight||480,sc=Math.min(1,480/Math.max(w,h));var c=document.createElement('canvas');c.width=Math.round(w*sc);c.height=Math.round(h*sc);c.getContext('2d').drawImage(img,0,0,c.width,c.height);return c;}
async function descriptor(src){
  var canvas=prep(await loadImage(src));
  var det=await timeout(faceapi.detectSingleFace(canvas,new faceapi.TinyFaceDetectorOptions({inputSize:320,scoreThreshold:0.25})).withFaceLandmarks().withFaceDescriptor(),15000,'detect');
  if(!det){det=await timeout(faceapi.detectSingleFace(canvas,new faceapi.TinyFaceDetectorOptions({inputSize:416,scoreThreshold:0.2})).withFaceLandmarks().withFaceDescriptor(),15000,'detect');}
  return det?det.descriptor:null;
}
async function matchFaces(live,master){
  await loadModels();
  var a=await descriptor(live), b=await descriptor(master);
  if(!b) return {err:'MASTER_NO_FACE'};
  if(!a) return {err:'LIVE_NO_FACE'};
  return {distance:faceapi.euclideanDistance(a,b)};
}
Native.ready();
</script></body></html>"""
    }
}
