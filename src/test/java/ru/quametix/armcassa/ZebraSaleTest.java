/*
 * Drives printing from the sale screen with the Zebra54 register model over Bluetooth and checks
 * documents, counters, reports and loss of the link. pairedRegister prepares the host, grants the
 * Bluetooth permissions, resets the FiscalRegister at the given address and bonds a device with
 * that MAC on an enabled adapter. openSaleAndConnect then writes settings naming the same MAC,
 * logs in, opens Sale and waits until kkmConnected is set. Tests add goods with add and print with
 * print, which waits until printing has stopped and the check number has risen, or until the sale
 * closes.
 */
package ru.quametix.armcassa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import java.io.IOException;
import java.util.Collections;

import kkmsim.FiscalRegister;
import kkmsim.ShadowMoebiusFE;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothDevice;

import ru.quametix.armcassa.kkm.Zebra54;
import ru.quametix.armcassa.progclass.XteCheckTypes;
import ru.quametix.armcassa.progclass.XteOplataTypes;

/**
 * Zebra54 through the sale screen (ModelKkm 3): Sale's fiscal methods behind the licence gate
 * print through Zebra54 and MoebiusFE over Bluetooth to the stand-in of its native library.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMoebiusFE.class, instrumentedPackages = "com.ixdatix")
public class ZebraSaleTest {

    /**
     * One address shared by the register, the bonded device and the Zebra_BT_Addr setting.
     */
    private static final String MAC = "00:11:22:AA:BB:03";
    private FiscalRegister reg;
    private FullScrMain main;
    private Sale sale;

    /** The host's part and a fresh register paired over Bluetooth at mac, as the device would be. */
    public static FiscalRegister pairedRegister(String mac) {
        Host.prepare();
        // Permissions are granted before anything connects.
        shadowOf(Host.app()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        // A fresh register for each test, with its address set to the same mac that is bonded
        // below.
        FiscalRegister reg = FiscalRegister.reset();
        reg.address = mac;
        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        // The adapter is enabled and the device bonded before the sale screen looks for it.
        shadowOf(bt).setEnabled(true);
        shadowOf(bt).setBondedDevices(Collections.singleton(ShadowBluetoothDevice.newInstance(mac)));
        return reg;
    }

    @Before
    public void openSaleAndConnect() throws IOException {
        reg = pairedRegister(MAC);
        SaleTest.setting("armcassa_settings", "ImpFormat", "1");
        SaleTest.setting("armcassa_settings", "ModelKkm", "3");
        SaleTest.setting("armcassa_settings", "Zebra_BT_Addr", MAC);
        // Settings are written first, so the login reads ModelKkm 3 and the address.
        main = Host.startAndLogin("111").get();

        main.findViewById(R.id.btn_RasOper).performClick();
        sale = Robolectric.buildActivity(Sale.class, shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        sale.connectKkm();
        // Connection must complete within 15000 ms of clock time.
        assertTrue(Host.waitOnClock(() -> sale.kkmConnected, 15000));
    }

    @After
    public void tearDown() {
        sale.disconnectKkm();
        Host.exit(main);
    }

    /**
     * Builds a goods line in which plu also completes the barcode after 46000000. isXy is passed
     * as it stands; saleWithWeighedItem uses 1 for the item whose quantity is set to 0.4.
     */
    private void add(String plu, String name, String price, String isXy) {
        assertTrue(sale.addTovarFromSprLine(plu + ";46000000" + plu + ";" + name + ";" + name + ";" + price
                + ";100;кг;" + isXy + ";1;0;5;1;1;1"));
    }

    /** The document prepared as the payment and report buttons prepare it, printed behind the gate. */
    private void print(int type, double sumNal, double sumDoc) {
        final int before = FullScrMain.globalParams.numCheck;
        sale.prepareOperation(type, XteOplataTypes.NAL, sumNal, 0, sumDoc, "");
        sale.runFiscalOperation();
        // Both conditions are needed, so the wait does not end while a check is still printing. A
        // finishing sale also ends it, as after the Z-report. Unlike the check-server helper, an
        // error reply does not end this wait.
        assertTrue(Host.waitOnClock(() -> !FullScrMain.globalParams.checkIsPrinting && FullScrMain.globalParams.numCheck > before
                || sale.isFinishing(), 15000));
    }

    @Test
    public void saleWithWeighedItem() {
        add("103", "Сыр весовой", "500.00", "1");
        // Sets the quantity of the first line, the weighed cheese, to 0.4.
        sale.setKolvoTovar(0, 0.4);
        add("101", "Хлеб", "45.50", "0");

        print(XteCheckTypes.SALE, 300, sale.getItogCheka());

        FiscalRegister.Doc d = reg.lastDocument();
        assertEquals(0.4, d.items.get(0).qty, 1e-9);
        // 500.00 × 0.4 = 200.00, plus 45.50, gives 245.50, which is 24550 kopecks; the 300 paid
        // covers it.
        assertEquals(24550, d.sumKop);
        // The program's check counter follows the number the register gave the document.
        assertEquals(d.number, FullScrMain.globalParams.cassaChNum);
        assertEquals(1, FullScrMain.globalParams.cassaShiftNum);
        assertEquals(0, sale.arrTovar.size());
    }

    @Test
    public void returnAfterSale() {
        add("101", "Хлеб", "45.50", "0");
        print(XteCheckTypes.SALE, 50, sale.getItogCheka());
        // The return button switches the screen to return mode before the same goods are added
        // again.
        sale.findViewById(R.id.butReturn).performClick();
        add("101", "Хлеб", "45.50", "0");

        print(XteCheckTypes.RETURN, sale.getItogCheka(), sale.getItogCheka());

        assertEquals(FiscalRegister.OP_SALE_RETURN, reg.lastDocument().opType);
        // The return pays back the 45.50 taken by the sale, leaving the drawer at 0.
        assertEquals(0, reg.getCashInDrawer());
    }

    @Test
    public void xAndZReports() {
        add("101", "Хлеб", "45.50", "0");
        print(XteCheckTypes.SALE, 50, sale.getItogCheka());

        print(XteCheckTypes.XREPORT, 0, 0);
        // The last printed text must open with the X-report header for shift 1.
        assertTrue(reg.getPrinted().get(reg.getPrinted().size() - 1).startsWith("X-ОТЧЕТ СМЕНА 1"));

        print(XteCheckTypes.ZREPORT, 0, 0);
        assertFalse(reg.isShiftOpen());
        // Unlike the X-report, the Z-report closes the sale screen as well as the shift.
        assertTrue(sale.isFinishing());
        assertEquals(FullScrMain.SALE_OTVET_Z_REP, shadowOf(sale).getResultCode());
    }

    /** The register's Bluetooth link drops: the receivers close the sale with 107 (program restart). */
    @Test
    public void bluetoothLossClosesSaleWith107() {
        // The register is switched off before the disconnect broadcast for the paired device is
        // sent.
        reg.powered = false;
        BluetoothDevice dev = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
        Host.app().sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, dev));

        assertTrue(Host.waitOnClock(() -> sale.isFinishing(), 15000));
        assertEquals(FullScrMain.SALE_OTVET_BT_OFF, shadowOf(sale).getResultCode());
        // The Zebra54 singleton must also report that it is disconnected once the sale has closed.
        assertFalse(Zebra54.getInstance().get_Zebra54Connected());
    }
}
