package it.zaldetia.gesiccontroller.ble.utils;

import android.os.ParcelUuid;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;

import no.nordicsemi.android.support.v18.scanner.ScanResult;

public class BLELocalInfo implements Serializable
{
    //This means we have not set up
    public static final String NULL_STRING_SHOW = "--";
    /**
     * Format codes for isFormatOK; require_format_none matches no parser, so it always yields
     * false.
     */
    public static final int require_format_none=0;
    public static final int require_format_iot_sensor=1;
    public static final int require_format_custom_beacon=2;
    public static final int require_format_ibeacon=3;
    public static final int require_format_eddystone_uid=4;
    public static final int require_format_eddystone_url=5;
    //Define the result
    private ScanResult Result;
    public String Scan_Record_String;
    private ArrayList<Float> TimeSnapeList=new ArrayList<Float>();

    private long mLast_See_Time = 0;
    public String Device_Name = null;
    public long totalMilliSeconds = 0;//Time (ms) when the latest adv was received

    public int Battery=0;
    public int Trigger_Mode_CountDown=0;

    //NOTE: major , minor and mesured power can be shared
    public int major=0;
    public int minor=0;
    public int mesured_power=0;
    public int Temperature=0;
    public int Humidity=0;
    public long update_time=0;
    public String mini_uuid="";

    public int custom_type=0;
    public long real_time=0;

    public String ibeacon_uuid="";

    //Eddystone
    public String namespace="";
    public String instance="";
    public String eddystone_url="";
    public int eddystone_type=0;

    public BLELocalInfo() {
    }

    /**
     * Stamps the receive time at construction, so is_aviliable starts true.
     */
    public BLELocalInfo(ScanResult Result_with_ScanRecord) {
        Result=Result_with_ScanRecord;
        update_scanrecord(Result_with_ScanRecord);
    }


    private boolean IsiBeacon()
    {
        byte[] manufactory_data=Result.getScanRecord().getManufacturerSpecificData(76);
        if(manufactory_data==null) return false;
        // 2 header bytes + 16 UUID + 2 major + 2 minor + 1 power = 23 bytes minimum.
        if(manufactory_data.length<23) return false;
        if(manufactory_data[0]==0x02 && manufactory_data[1]==0x15)
        {
            //OK, matched
            ibeacon_uuid=BLEUtils.normalizeProximityUUID(BLEUtils.extractBytes(manufactory_data,2,16));
            major=BLEUtils.getUnsignedInt16(BLEUtils.extractBytes(manufactory_data,18,2),true);
            minor=BLEUtils.getUnsignedInt16(BLEUtils.extractBytes(manufactory_data,20,2),true);
            //this is negative, just be happy store unsigned results
            mesured_power=BLEUtils.unsignedByteToInt(manufactory_data[22]);
            return true;
        }
        return false;
    }

    private boolean IsCustomBeacon()
    {
        byte[] valuedata=Result.getScanRecord().getServiceData(ParcelUuid.fromString("00003000-0000-1000-8000-00805f9b34fb"));
        // The 3000 service gives the regular layout (custom_type 0); only if it is absent or not
        // 20 bytes is 4000 tried, giving the real_time layout (custom_type 1).
        if(valuedata== null || valuedata.length!= 20)
        {
            valuedata=Result.getScanRecord().getServiceData(ParcelUuid.fromString("00004000-0000-1000-8000-00805f9b34fb"));
            if(valuedata== null || valuedata.length!= 20) return false;
        }
        else
        {
            //This is a regular data type
            //oh, yes, we have a match
            Battery=BLEUtils.getUnsignedInt16(BLEUtils.extractBytes(valuedata,6,2)   ,false);
            mini_uuid=BLEUtils.byteToStringValue(BLEUtils.extractBytes(valuedata,8,6),false);
            // Major and minor are read with the opposite flag from the other fields.
            major=BLEUtils.getUnsignedInt16(BLEUtils.extractBytes(valuedata,14,2)   ,true);
            minor=BLEUtils.getUnsignedInt16(BLEUtils.extractBytes(valuedata,16,2)   ,true);

            //this is for whether we are in the countdown mode
            Trigger_Mode_CountDown=BLEUtils.getUnsignedInt16(BLEUtils.extractBytes(valuedata,18,2)   ,false);
            custom_type=0;
            return true;
        }

        //This is a real_time data type
        //oh, yes, we have a match
        Battery=BLEUtils.getUnsignedInt16(BLEUtils.extractBytes(valuedata,6,2)   ,false);
        mini_uuid=BLEUtils.byteToStringValue(BLEUtils.extractBytes(valuedata,8,6),false);
        // real_time fills bytes 14-17, where the regular layout keeps major and minor.
        real_time=BLEUtils.getUnsignedInt32(BLEUtils.extractBytes(valuedata,14,4)   ,false);

        //this is for whether we are in the countdown mode
        Trigger_Mode_CountDown=BLEUtils.getUnsignedInt16(BLEUtils.extractBytes(valuedata,18,2)   ,false);
        custom_type=1;
        return true;
    }

    private boolean IsIoTSensor()
    {
        //get the service data
        byte[] valuedata=Result.getScanRecord().getServiceData(ParcelUuid.fromString("00001000-0000-1000-8000-00805f9b34fb"));
        // Exactly 18 bytes: time at 6, temperature at 10, humidity at 12, battery at 14, countdown
        // at 16.
        if(valuedata== null || valuedata.length!= 18) return false;

        //oh, it seems a match!
        update_time=BLEUtils.getUnsignedInt32(BLEUtils.extractBytes(valuedata,6,4)   ,false);
        Temperature=BLEUtils.getUnsignedInt16(BLEUtils.extractBytes(valuedata,10,2)   ,false);
        Humidity=BLEUtils.getUnsignedInt16(BLEUtils.extractBytes(valuedata,12,2)   ,false);

        //BE VERY CAREFUL, SENSOR DATA AND BEACON DATA HAVE DIFFERENT PLACE

        Battery=BLEUtils.getUnsignedInt16(BLEUtils.extractBytes(valuedata,14,2)   ,false);

        //this is for whether we are in the countdown mode
        Trigger_Mode_CountDown=BLEUtils.getUnsignedInt16(BLEUtils.extractBytes(valuedata,16,2)   ,false);
        return true;
    }

    private boolean IsEddystoneUID()
    {
        //get the service data, searching for feaa or fed8
        byte[] valuedata=Result.getScanRecord().getServiceData(ParcelUuid.fromString("0000feaa-0000-1000-8000-00805f9b34fb"));
        // fed8 is read only when no feaa service data exists.
        if(valuedata==null) valuedata=Result.getScanRecord().getServiceData(ParcelUuid.fromString("0000fed8-0000-1000-8000-00805f9b34fb"));
        if(valuedata!=null)
        {
            //We have a possible match, do more sanity
            return UidValidator.validate(Result.getDevice().getAddress(),valuedata,this);
        }
        return false;
    }

    private boolean IsEddystoneURL()
    {
        //get the service data
        byte[] valuedata=Result.getScanRecord().getServiceData(ParcelUuid.fromString("0000feaa-0000-1000-8000-00805f9b34fb"));
        if(valuedata==null) valuedata=Result.getScanRecord().getServiceData(ParcelUuid.fromString("0000fed8-0000-1000-8000-00805f9b34fb"));
        if(valuedata!=null)
        {
            //We have a possible match, do more sanity
            return UrlValidator.validate(Result.getDevice().getAddress(),valuedata,this);
        }
        return false;
    }


    /**
     * Only the requested format's parser runs, and on a match it overwrites the shared fields in
     * this object. Result must be set first, or getScanRecord throws NullPointerException.
     */
    public boolean isFormatOK(int require_format)
    {
        //check type
        if(require_format==BLELocalInfo.require_format_iot_sensor && IsIoTSensor()) return true;
        if(require_format==BLELocalInfo.require_format_custom_beacon && IsCustomBeacon()) return true;
        if(require_format==BLELocalInfo.require_format_ibeacon && IsiBeacon()) return true;
        //eddystone
        if(require_format==BLELocalInfo.require_format_eddystone_uid && IsEddystoneUID()) return true;
        if(require_format==BLELocalInfo.require_format_eddystone_url && IsEddystoneURL()) return true;
        return false;
    }


    public boolean is_aviliable()
    {
        //available if the latest adv was seen within the last 10 seconds
        long delta=(System.currentTimeMillis()-totalMilliSeconds);
        // Strictly more than 10000 ms counts as gone, e.g. an advert at t is still available at
        // t+10000 and not at t+10001. An object never stamped (0) is unavailable.
        if(delta>10000) return false;
        return true;
    }

    private void update_scanrecord(ScanResult result)
    {
        // Receive time on this device, so every setResult renews availability.
        totalMilliSeconds =System.currentTimeMillis();
    }

    @Override
    public boolean equals(Object info)
    {
        // The exact class is compared, so subclasses never match; a ScanResult also matches when
        // its address is equal, ignoring case.
        if(info.getClass().equals(BLELocalInfo.class))
        {
            //compare the result;
            BLELocalInfo old_Info=(BLELocalInfo)info;
            return old_Info.getResult().getDevice().getAddress().equalsIgnoreCase(this.getResult().getDevice().getAddress());
        }
        else if(info.getClass().equals(ScanResult.class))
        {
            //compare the scan result
            ScanResult res=(ScanResult) info;
            return  res.getDevice().getAddress().equalsIgnoreCase(this.getResult().getDevice().getAddress());
        }
        else
        {
            return false;
        }
    }

    @Override
    public int hashCode()
    {
        if(Result==null) return 0;
        return Result.getDevice().getAddress().toUpperCase(Locale.ROOT).hashCode();
    }

    public ScanResult getResult() {
        return Result;
    }

    /**
     * Returns this so calls can be chained.
     */
    public BLELocalInfo setResult(ScanResult result) {
        Result = result;
        update_scanrecord(result);
        return this;
    }

    @Override
    public String toString() {
        return "NewInfo{" +
                "ScanResult='" + Result.toString() +
                '}';
    }
}
