/*
 * Builds a MapPanel inside a bare Activity with a GPS fix and activates it. The test then checks
 * the demand chip's text, the number of heat peaks read by reflection, and that a server tile has
 * loaded.
 */
package com.bradatec.driver

import android.app.Activity
import android.location.Location
import android.location.LocationManager
import com.bradatec.driver.ui.MapPanel
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.views.MapView
import org.osmdroid.util.MapTileIndex
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MapPanelTest {
    @Before fun setUp() { StubServer.reset() }

    /** Online, the map asks demand-zones for the driver's position: labelled spots, the chip counts the hot ones, tiles come from the server. */
    @Test fun demandZonesMakeTheLabelledSpotsAndTheStatusChip() {
        // A plain Activity is enough, as MapPanel builds its own root view, which is set as
        // content.
        val act = Robolectric.buildActivity(Activity::class.java).setup().get()
        TestKit.login(act); TestKit.grantAll(act)
        val lm = act.getSystemService(LocationManager::class.java)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 26.9124; longitude = 75.7873; time = System.currentTimeMillis() })
        // The fix is simulated before the panel exists, so it is already available when setActive
        // asks for demand zones.
        val map = MapPanel(act); act.setContentView(map.root)
        map.setActive(true)
        assertTrue(TestKit.waitUntil { "🔥 High demand in 3 areas" in TestKit.texts(map.root) })
        // Four served spots: each is labelled.
        val heat = MapPanel::class.java.getDeclaredField("heat").apply { isAccessible = true }.get(map)!!
        assertTrue((heat.javaClass.getDeclaredField("peaks").apply { isAccessible = true }.get(heat) as List<*>).size >= 4)
        val mv = (0 until map.root.childCount).map { map.root.getChildAt(it) }.filterIsInstance<MapView>().single()
        // getTileIndex takes zoom, x and y; the test waits until the MapView's tile provider holds
        // that tile.
        val tile = MapTileIndex.getTileIndex(12, 2905, 1707)
        assertTrue(TestKit.waitUntil { mv.tileProvider.getMapTile(tile) != null })
        // Releases the map before the next test.
        map.onDestroy()
    }
}
