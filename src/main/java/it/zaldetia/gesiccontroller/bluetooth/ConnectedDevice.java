/*
 * Mutable holder that pairs a device name with a connection flag; each getter returns what the
 * constructor or the matching setter last stored.
 */
package it.zaldetia.gesiccontroller.bluetooth;

public class ConnectedDevice {
    private boolean Connected;
    private String DeviceName;

    public ConnectedDevice(boolean _Connected, String _DeviceName) {
        Connected = _Connected;
        DeviceName = _DeviceName;
    }
    public boolean GetConnectionStatus() {
        return Connected;
    }
    public void SetConnectionStatus(boolean _Connected) {
        Connected = _Connected;
    }
    public String GetDeviceName() {
        return DeviceName;
    }
    public void SetDeviceName(String _DeviceName) {
        DeviceName= _DeviceName;
    }
}
