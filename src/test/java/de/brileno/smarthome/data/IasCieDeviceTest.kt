/*
 * Builds a one-device inventory from inline XML with Inventory.parseStream, finds the device's
 * application by device id and endpoint, and calls configureWarnings on its data. Each test then
 * inspects the DOM element that the device data writes into, so the assertions read the XML that
 * would be saved rather than in-memory fields.
 */
package de.brileno.smarthome.data

import app.inventory2.DatabaseCleaner
import app.inventory2.Inventory
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.w3c.dom.Element

/** Saving a device's alarm warnings writes the warning preset of its zone type into the inventory. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class IasCieDeviceTest {
    @Test
    fun warningPresetOfTheZoneTypeIsWrittenAsXml() {
        // A motion sensor (zone type 13, Enum16 0x000d in ZCL byte order) with no ias-cie entry yet.
        val xml = """<inventory><gateway id="1"><zigbee id="1" address64="0x00124b0001c0ffee">
            <device id="11" address16="0x100b" address64="0x00158d000000000b">
              <application endpoint="1" profile="0x0104" type="0x0402">
                <input cluster="0x0500"><attribute id="1" type="0x31">DQA=</attribute></input>
              </application></device></zigbee></gateway></inventory>"""
        // parseStream reads the string's bytes, and DatabaseCleaner gets Robolectric's application
        // as its Context.
        val inventory = Inventory.parseStream(xml.byteInputStream(), null, 0, 1,
            DatabaseCleaner(RuntimeEnvironment.getApplication()))
        // Device id 11 and endpoint 1 are the device and application ids in the XML above.
        val device = inventory.findApplication(11, 1).data

        // Warn while armed away (IASCIEWarningDeviceArmedAway), as the device settings screen saves it.
        device.configureWarnings(0x04, null)

        // item(0) is cast without a null check, so a missing ias-action element fails with an
        // exception rather than an assertion message.
        val action = device.domElement.getElementsByTagName("ias-action").item(0) as Element
        assertEquals("ias-wd", action.getAttribute("type"))
        val masks = action.getElementsByTagName("ias-zone-status-masks").item(0) as Element
        // Zone type 13's preset: armed day 0x4 (defaults would give 0x7), disarmed off.
        assertEquals("0x4", masks.getAttribute("armed-day"))
        assertEquals("0x0", masks.getAttribute("disarmed"))
    }

    @Test
    fun savingWarningsWithoutACodeKeepsTheStoredCode() {
        // A keypad whose PIN is stored under ias-cie.
        val xml = """<inventory><gateway id="1"><zigbee id="1" address64="0x00124b0001c0ffee">
            <device id="13" address16="0x100d" address64="0x00158d000000000d">
              <application endpoint="1" profile="0x0104" type="0x0401">
                <input cluster="0x0500"><attribute id="1" type="0x31">HQI=</attribute></input>
              </application></device></zigbee></gateway>
            <configuration><ias-cie><device id="13" endpoint="1"><ace-code>2580</ace-code></device></ias-cie></configuration>
            </inventory>"""
        val inventory = Inventory.parseStream(xml.byteInputStream(), null, 0, 1,
            DatabaseCleaner(RuntimeEnvironment.getApplication()))
        // Device id 13 and endpoint 1 match both the device element and the ias-cie entry that
        // holds its code.
        val device = inventory.findApplication(13, 1).data
        // The code is read from the configuration section before anything is saved, so this checks
        // parsing before the save is checked.
        assertEquals("2580", device.aceCode)

        // The warnings are saved with no code given (the screen shows no PIN row).
        device.configureWarnings(0x04, null)

        // With ?. a missing ace-code element yields null, which fails the comparison with "2580"
        // instead of throwing.
        assertEquals("2580", device.domElement.getElementsByTagName("ace-code").item(0)?.textContent)
    }
}
