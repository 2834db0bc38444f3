package ru.quametix.armcassa;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Список сопряжённых Bluetooth-устройств. Выбор устройства возвращает RESULT_OK и его MAC-адрес в
 * EXTRA_DEVICE_ADDRESS; выход без выбора - RESULT_CANCELED.
 */
public class DeviceListActivity extends Activity {

    public static String EXTRA_DEVICE_ADDRESS = "device_address";

    private final List<String> addresses = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_list);
        setResult(Activity.RESULT_CANCELED);

        List<String> rows = new ArrayList<String>();
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        if (btAdapter != null) {
            for (BluetoothDevice device : btAdapter.getBondedDevices()) {
                rows.add(device.getName() + "\n" + device.getAddress());
                addresses.add(device.getAddress());
            }
        }
        if (rows.isEmpty()) {
            rows.add(getResources().getString(R.string.none_paired));
        }

        ListView listDevices = (ListView) findViewById(R.id.listDevices);
        listDevices.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
        listDevices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position < addresses.size()) {
                    Intent intent = new Intent();
                    intent.putExtra(EXTRA_DEVICE_ADDRESS, addresses.get(position));
                    setResult(Activity.RESULT_OK, intent);
                }
                finish();
            }
        });
    }
}
