/*
 * Robolectric tests of SystemHelper.getDeviceProfile: how the manufacturer and brand strings, the
 * installed packages and system properties decide the profile's brand, label and flags. Each case
 * goes through profile(), which resets the process state, sets the shadowed Build strings and then
 * reads the profile. The reset is needed because getDeviceProfile otherwise hands back the profile
 * it built first, as the assertSame check shows.
 */
package app.core

import android.content.pm.PackageInfo
import app.system.SystemHelper
import com.dalmevex.dozeoff.app
import com.dalmevex.dozeoff.resetProcess
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowSystemProperties

@RunWith(RobolectricTestRunner::class)
class DeviceProfileTest {

    /**
     * Each test starts from a reset state, so a profile kept by an earlier test is not reused.
     */
    @Before
    fun setUp() = resetProcess()

    /**
     * brand defaults to the manufacturer string, so profile("HUAWEI") sets both strings to HUAWEI.
     */
    private fun profile(manufacturer: String, brand: String = manufacturer): DeviceProfile {
        resetProcess()
        ShadowBuild.setManufacturer(manufacturer)
        ShadowBuild.setBrand(brand)
        return SystemHelper.getDeviceProfile(app)
    }

    /**
     * The record carries only the package name; the package stays installed across the
     * resetProcess call inside profile().
     */
    private fun install(packageName: String) =
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { this.packageName = packageName })

    @Test
    fun brandAndLabelComeFromTheManufacturerAndBrandStrings() {
        // Rows pair manufacturer and brand strings with the expected brand and label. The label
        // follows the brand string (POCO, RedMagic). OnePlus maps to OPPO. A HUAWEI manufacturer
        // with a HONOR brand keeps the HUAWEI brand but gets the Honor label. An unknown maker
        // gets OTHER with an empty label.
        val expected = listOf(
            arrayOf("Xiaomi", "POCO") to (PhoneBrand.XIAOMI to "POCO"),
            arrayOf("OnePlus", "OnePlus") to (PhoneBrand.OPPO to "OnePlus"),
            arrayOf("HUAWEI", "HONOR") to (PhoneBrand.HUAWEI to "Honor"),
            arrayOf("HONOR", "HONOR") to (PhoneBrand.HONOR to "Honor"),
            arrayOf("itel", "itel") to (PhoneBrand.TRANSSION to "itel"),
            arrayOf("Samsung", "samsung") to (PhoneBrand.SAMSUNG to "Samsung"),
            arrayOf("nubia", "RedMagic") to (PhoneBrand.ZTE to "RedMagic"),
            arrayOf("Acme", "acme") to (PhoneBrand.OTHER to ""),
        )
        for ((strings, result) in expected) {
            val profile = profile(strings[0], strings[1])
            // The manufacturer string is the failure message, so a failing row names itself.
            assertEquals(strings[0], result, profile.brand to profile.label)
        }
        // The second call skips resetProcess and must return the very same object.
        val first = profile("Google", "google")
        assertSame(first, SystemHelper.getDeviceProfile(app))
    }

    @Test
    fun packagesDecideHonorAndDuraSpeed() {
        // With this package installed, a HUAWEI manufacturer yields the HONOR brand.
        install("com.hihonor.systemmanager")
        assertEquals(PhoneBrand.HONOR, profile("HUAWEI").brand)
        // hasDuraSpeed depends on the mediatek package alone, so even an unknown maker gets the
        // flag once the package is installed.
        assertFalse(profile("Acme").hasDuraSpeed)
        install("com.mediatek.duraspeed")
        assertTrue(profile("Acme").hasDuraSpeed)
    }

    @Test
    fun systemPropertiesGiveTheVersionCodeAndFlags() {
        // Version code 2 gives osVersion 2 and newerSystem false. An empty code with a version
        // name set gives 0. A non-numeric code such as abc gives -1 and newerSystem true.
        ShadowSystemProperties.override("ro.mi.os.version.code", "2")
        profile("Xiaomi").let { assertEquals(2, it.osVersion); assertFalse(it.newerSystem) }
        ShadowSystemProperties.override("ro.mi.os.version.code", "")
        ShadowSystemProperties.override("ro.miui.ui.version.name", "V14")
        assertEquals(0, profile("Xiaomi").osVersion)
        ShadowSystemProperties.override("ro.mi.os.version.code", "abc")
        profile("Xiaomi").let { assertEquals(-1, it.osVersion); assertTrue(it.newerSystem) }

        // A non-empty display id means newerSystem is false; an empty one means true.
        ShadowSystemProperties.override("ro.vivo.os.build.display.id", "OriginOS 4")
        assertFalse(profile("vivo").newerSystem)
        ShadowSystemProperties.override("ro.vivo.os.build.display.id", "")
        assertTrue(profile("vivo").newerSystem)

        // harmonyOs turns true once ro.product.anco.devicetype has any value; Samsung reports
        // newerSystem false with no property set.
        assertFalse(profile("HUAWEI").harmonyOs)
        ShadowSystemProperties.override("ro.product.anco.devicetype", "x")
        assertTrue(profile("HUAWEI").harmonyOs)
        assertFalse(profile("Samsung").newerSystem)
    }
}
