/*
 * Checks two helpers of CastSheetDiagnostics without an Android runtime. decideWifiBranch maps
 * five flags to the set of WifiBranchState parts the sheet shows; going by the cases, they read as
 * Wi-Fi, mobile data, VPN, devices found and delay passed. isPlausibleManualAddress accepts dotted
 * IPv4 with an optional port.
 */
package view.custom;

import org.junit.Test;

import java.util.EnumSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The cast sheet's rules that decide whether the user can reach a renderer: the Wi-Fi section shows the
 * device list with the manual-address row, and the manual address the user types is taken.
 */
public class CastSheetDiagnosticsTest {

    @Test
    public void wifiSectionShowsDeviceListWhereRenderersCanBeReached() {
        // On Wi-Fi with nothing found yet the list and the manual-address row show, with the help note
        // once the delay has passed.
        assertEquals(EnumSet.of(CastSheetDiagnostics.WifiBranchState.DEVICES),
                CastSheetDiagnostics.decideWifiBranch(true, false, false, false, false));
        // Only the fifth flag differs from the case above, and it adds EMPTY_HELP to DEVICES.
        assertEquals(EnumSet.of(CastSheetDiagnostics.WifiBranchState.DEVICES,
                        CastSheetDiagnostics.WifiBranchState.EMPTY_HELP),
                CastSheetDiagnostics.decideWifiBranch(true, false, false, false, true));
        // Devices found show even when Android reports no Wi-Fi (a wired or unknown network).
        assertEquals(EnumSet.of(CastSheetDiagnostics.WifiBranchState.DEVICES),
                CastSheetDiagnostics.decideWifiBranch(false, false, false, true, true));
        // Mobile data only: the alert, no list; no network at all: the quiet line; a VPN adds its warning.
        assertEquals(EnumSet.of(CastSheetDiagnostics.WifiBranchState.ALERT_CELL_ONLY),
                CastSheetDiagnostics.decideWifiBranch(false, true, false, false, true));
        // The result is a set, so the VPN warning shows together with the collapsed no-Wi-Fi line.
        assertEquals(EnumSet.of(CastSheetDiagnostics.WifiBranchState.COLLAPSED_NO_WIFI,
                        CastSheetDiagnostics.WifiBranchState.WARN_VPN),
                CastSheetDiagnostics.decideWifiBranch(false, false, true, false, false));
    }

    @Test
    public void manualAddressTakesIpv4WithOptionalPort() {
        assertTrue(CastSheetDiagnostics.isPlausibleManualAddress("192.168.1.20"));
        assertTrue(CastSheetDiagnostics.isPlausibleManualAddress(" 127.0.0.1:49152 "));
        // The port must lie from 1 to 65535, so 0 and 65536 fail, as does a colon with no port;
        // the spaces around the second case are trimmed.
        assertFalse(CastSheetDiagnostics.isPlausibleManualAddress("127.0.0.1:0"));
        assertFalse(CastSheetDiagnostics.isPlausibleManualAddress("127.0.0.1:65536"));
        assertFalse(CastSheetDiagnostics.isPlausibleManualAddress("127.0.0.1:"));
        // Each part must be at most 255, exactly four parts are needed, host names are refused,
        // and null gives false rather than throwing.
        assertFalse(CastSheetDiagnostics.isPlausibleManualAddress("256.1.1.1"));
        assertFalse(CastSheetDiagnostics.isPlausibleManualAddress("10.0.0"));
        assertFalse(CastSheetDiagnostics.isPlausibleManualAddress("tv.local"));
        assertFalse(CastSheetDiagnostics.isPlausibleManualAddress(null));
    }
}
