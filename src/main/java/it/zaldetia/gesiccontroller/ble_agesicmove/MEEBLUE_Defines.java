package it.zaldetia.gesiccontroller.ble_agesicmove;

import java.util.UUID;

/**
 * GATT services and characteristics of the tag.
 */
public class MEEBLUE_Defines {

    public static final UUID MEEBLUE_MAIN_SERVICE = UUID.fromString("b5e31000-3854-49a6-a526-7dfb79067ec0");
    public static final UUID MEEBLUE_MAIN_AUTHENTICATION = UUID.fromString("b5e31001-3854-49a6-a526-7dfb79067ec0");
    public static final UUID MEEBLUE_MAIN_BEACON_STATE = UUID.fromString("b5e31002-3854-49a6-a526-7dfb79067ec0");

    public static final UUID MEEBLUE_PERIPHERAL_SERVICE = UUID.fromString("b5e32000-3854-49a6-a526-7dfb79067ec0");
    public static final UUID MEEBLUE_PERIPHERAL_BATTERY = UUID.fromString("b5e32001-3854-49a6-a526-7dfb79067ec0");
    public static final UUID MEEBLUE_PERIPHERAL_BUZZER = UUID.fromString("b5e32002-3854-49a6-a526-7dfb79067ec0");
    public static final UUID MEEBLUE_PERIPHERAL_BUTTON = UUID.fromString("b5e32003-3854-49a6-a526-7dfb79067ec0");

    public static final UUID MEEBLUE_ACC_SERVICE = UUID.fromString("b5e33000-3854-49a6-a526-7dfb79067ec0");
    public static final UUID MEEBLUE_MOTION_1ST = UUID.fromString("b5e33001-3854-49a6-a526-7dfb79067ec0");
    public static final UUID MEEBLUE_MOTION_2ND = UUID.fromString("b5e33002-3854-49a6-a526-7dfb79067ec0");

    // Client Characteristic Configuration descriptor, written to turn notifications on and off.
    public static final UUID NotifyCation_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
}
