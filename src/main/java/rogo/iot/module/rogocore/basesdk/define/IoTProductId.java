package rogo.iot.module.rogocore.basesdk.define;

/**
 * Deprecated. Lookups by name() and valueOf() depend on the exact spelling of each constant, so
 * renaming one breaks any stored string. Inserting, removing or reordering constants shifts the
 * ordinal of every constant after it. The section headers are plain comments; the enum is one flat
 * list.
 */
@Deprecated
public enum IoTProductId
{
    /////////////////////////////////////////// ROGO DEVICE ///////////////////////////////////////////
    RGWLSW0301010001,         // Micro Hybrid 1Gang
    RGWLSW0302010001,         // Micro Hybrid 2Gang
    RGWLSW0303010001,         // Micro Hybrid 3Gang
    RGWLSW0304010001,         // Micro Hybrid 4Gang
    RGWL0205010001,
    RGWL0202010001,
    RGGW0C02010001,
    RGWFIR63010001,
    RGWLIR63010001,
    RGWLAC60010001,
    RGBMTH1E010100,
    RGBMSD25010001,
    RGUBZBBM010101,         // LUMI Hybrid Switch
    RGRDWL0401010001,
    RAPLWL0401010001,       // Wifi pluged
    RGIR00100001,           // RG IRBlaster Q1
    RGIR00110001,           // RG IRBlaster Q5
    RGIR00120001,           // RG IRBlaster Q6

    /////////////////////////// PHILIP INTERNAL DEVICE ( INT BUILD ) ///////////////////////////
    RGCMIP000D0001,         // rg camera

    /////////////////////////////////////////// ROGO ZIGBEE BRIDGE STICK ///////////////////////////////////////////
    RGRAGW000A0001,


    /////////////////////////////////////////// ROGO BLE MESH ///////////////////////////////////////////
    RGUBBM010101,

    /////////////////////////////////////////// 3RD DEVICE ///////////////////////////////////////////
    RGIR3RD00630001,

    /////////////////////////////////////////// HUAN TV ///////////////////////////////////////////
    PLHUANTV01201901,         //Huan tv
    PLHUANTV01202001,         //Huan tv
    PLHUANTVS01202101,        //Huan tv
    PLHUANTVS01202201,        //Huan tv

    /////////////////////////////////////////// ROGO PHYSICAL AIWON ///////////////////////////////////////////
    PLRGUBZB010101,
    /**
     * The PL-prefixed trio are separate constants from RGUBBM010101 and RGUBZBBM010101, each with
     * its own ordinal.
     */
    PLRGUBBM010101,
    PLRGUBZBBM010101,

    /////////////////////////////////////////// AIWON IOT ZIGBEE ///////////////////////////////////////////
    AQSWZB010101, // Aqard Switch 1 Gang
    AQSWZB010201, // Aqard Switch 2 Gang
    AQSWZB010301, // Aqard Switch 3 Gang
    AQSWZB020101, // Aqard mini Switch 1 Gang
    AQSWZB020201, // Aqard mini Switch 2 Gang
    AQSWZB020301, // Aqard mini Switch 3 Gang
    AQSSZB010101, // Aqard Scene Switch 1 Gang
    AQSSZB010201, // Aqard Scene Switch 2 Gang
    AQSSZB010301, // Aqard Scene Switch 3 Gang
    /**
     * These three repeat the 1/2/3 Gang descriptions above with different ids. Only the constant
     * name tells them apart.
     */
    AQSSZB010102, // Aqard Scene Switch 1 Gang
    AQSSZB010202, // Aqard Scene Switch 2 Gang
    AQSSZB010203, // Aqard Scene Switch 3 Gang
    AQDSZB010101, // Aqard Door Sensor
    AQMLZB010201, // Aqard Motion Light (Relay 1Gang)

    /////////////////////////////////////////// ZIGBEE TUYA ///////////////////////////////////////////
    TSPLZB01000101, //Tuya: Plug Zigbee
    TSSSZB15000101, //Tuya: Siren Sensor Zigbee
    TSDMZB40000101, //Tuya: Dimmer Zigbee 4 Gang
    TSDMZB25000101, //Tuya: Dimmer Zigbee 2.5 Gang
    TSMOZB22000101, //Tuya: Motion Zigbee
    TSDSZB1F000101, //Tuya: Door Sensor Zigbee
    TSTHZB1E000101, //Tuya: Temperature & Humidity Sensor Zigbee
    YLDLZB01000101, //YELIGHT: Dimmable Light Zigbee

    /////////////////////////////////////////// ROGO BLE MESH ///////////////////////////////////////////
    RGRDSWBM040001WH,
    /**
     * This block continues the ordinal sequence from the block before it, whatever heading it sits
     * under.
     */
    RGRDSWBM030001WH,
    RGRDSWBM020001WH,
    RGRDSWBM010001WH,

    /////////////////////////////////////////// RENESAS BLE MESH ///////////////////////////////////////////
    RDSWBM0304010001,   //Renesas: Switch Bluetooth Mesh - 4 Gang
    RDSWBM0303010001,   //Renesas: Switch Bluetooth Mesh - 3 Gang
    RDSWBM0302010001,   //Renesas: Switch Bluetooth Mesh - 2 Gang
    RDSWBM0301010001,   //Renesas: Switch Bluetooth Mesh - 1 Gang
    RDSWBM0304020001,   //Renesas: Switch Bluetooth Mesh - 4 Gang (ROGO)
    RDSWBM0303020001,   //Renesas: Switch Bluetooth Mesh - 3 Gang (ROGO)
    RDSWBM0302020001,   //Renesas: Switch Bluetooth Mesh - 2 Gang (ROGO)
    RDSWBM0301020001,   //Renesas: Switch Bluetooth Mesh - 1 Gang (ROGO)
    /**
     * The trailing digits separate feature variants of one model. Their meaning differs per
     * family: 0002 is Schedule here but power meter for the plug and Alexa for the module.
     */
    RDSWBM0301010002,   //Renesas: Switch Bluetooth Mesh - 1 Gang + Schedule
    RDSWBM0301030001,   //Renesas: Switch Bluetooth Mesh - 1 Gang (ROGO module on TUYA relay)



    //Renesas: Switch Sensor Bluetooth Mesh - 1 Gang
    RDSSBM1506010001,   //Renesas: Switch Sensor Bluetooth Mesh - 1 Gang + Power Meter
    RDSSBM1506010002,   //Renesas: Switch Sensor Bluetooth Mesh - 1 Gang + Schedule + Power Meter

    //Renesas: Module Bluetooth Mesh - 2 Gang
    RDMLBM2102010001,   //Renesas: Module Bluetooth Mesh - 2 Gang (for Google assistant)
    RDMLBM2102010002,   //Renesas: Module Bluetooth Mesh - 2 Gang (for Alexa)
    RDMLBM2102010003,   //Renesas: Module Bluetooth Mesh - 2 Gang (Full Service)
    RDMLBM2102020001,   //Renesas: Module Bluetooth Mesh - 2 Gang (ROGO: Google Support)
    RDMLBM2102020002,   //Renesas: Module Bluetooth Mesh - 2 Gang (ROGO: Alexa Support)
    RDMLBM210202000A,   //Renesas: Module Bluetooth Mesh - 2 Gang (For FPT Camera)

    RDDSBM1F01010001,   //Renesas: Door Sensor Bluetooth Mesh
    RDDUBM2401010001,   //Renesas: Dust Bluetooth Mesh
    RDSMBM2001010001,   //Renesas: Smoke Bluetooth Mesh
    RDRPBM0C01010001,   //Renesas: Repeater Bluetooth Mesh
    RDMTBM1301010001,   //Renesas: Batery (motion tamper) Bluetooth Mesh
    RDPLBM0401010001,   //Renesas: Plug Bluetooth Mesh
    RDPLBM0401010002,   //Renesas: Plug Bluetooth Mesh + power meter


    //Renesas: Light Bluetooth Mesh
    RDLTBM0205010001,   //Renesas: Dimmable Light Bluetooth Mesh
    RDLTBM0205010002,   //Renesas: Dimmable Light Bluetooth Mesh + Schedule
    RDLTBM0205010003,   //Renesas: Dimmable Light Bluetooth Mesh + power meter
    RDLTBM0205010004,   //Renesas: Tunable Light Bluetooth Mesh
    RDLTBM0205010005,   //Renesas: Tunable Light Bluetooth Mesh + Schedule
    RDLTBM0205010006,   //Renesas: Tunable Light Bluetooth Mesh + power meter
    RDLTBM0205010007,   //Renesas: Color Light Bluetooth Mesh
    RDLTBM0205010008,   //Renesas: Color Light Bluetooth Mesh + Schedule
    RDLTBM0205010009,   //Renesas: Color Light Bluetooth Mesh + power meter
    RDLTBM0206010001,   //Renesas: Dimmable Light Bluetooth Mesh
    RDLTBM0206010002,   //Renesas: Dual Dimmable Light Bluetooth Mesh
    RDLTBM0207010001,   //Renesas: Tunable Light Bluetooth Mesh
    RDLTBM0207010002,   //Renesas: Dual Tunable Light Bluetooth Mesh
    RDLTBM0203010001,   //Renesas: Color Light Bluetooth Mesh
    RDLTBM0208010001,   //Renesas: LED Stripe Light Bluetooth Mesh
    RDLTBM0204010001,   //Renesas: Ceiling Light Bluetooth Mesh
    /**
     * The three ceiling-light ids share one description, so use the constant name to pick the
     * right one.
     */
    RDLTBM0204010002,   //Renesas: Ceiling Light Bluetooth Mesh
    RDLTBM0204010003,   //Renesas: Ceiling Light Bluetooth Mesh
    RDLTBM0202010001,   //Renesas: Neon Light Bluetooth Mesh

    /////////////////////////////////////////// DQ WYZE DEVICE ///////////////////////////////////////////
    DQLTBMDL01070101,  //DQLT: Dq Light Bulb Bluetooth Mesh
    DQLTBMBU01050101,  //DQLT: Dq Light Batten Bluetooth Mesh
    DQLTBMTL01040101,  //DQLT: Dq LED Strip Light Bluetooth Mesh
    DQSWZB06000101,    //DQSW: Dq Switch Zigbee 6 gang
    DQSWZB04000101,    //DQSW: Dq Switch Zigbee 4 gang
    DQSWZB03000101,    //DQSW: Dq Switch Zigbee 3 gang
    DQSWZB02000101,    //DQSW: Dq Switch Zigbee 2 gang
    DQASUB01000101,    //DQAS: Dq Air Purifier Zigbee Bluetooth Mesh
    DQSWZB01000102,    //DQSW: Dq Switch Zigbee 1 gang
    DQCTZB01000101,    //DQCT: Dq CurtainZigbee
    DQMTZB01000101,    //DQMT: Dq MoistureZigbee
    /**
     * Same description as the entry above, but it is a distinct id.
     */
    DQMTZB01000102,    //DQMT: Dq MoistureZigbee
    DQSKZB01000101,    //DQSK: Dq SockZigbee
    DQDLZB01000101,    //DQDL: Dq Door LockZigbee
    DQSSZB01000101,    //DQSS: Dq SceneZigbee
    DQSSZB02000101,    //DQSS: Dq SceneZigbee
    DQDSZB01000101,    //DQDS: Dq Door SensorZigbee
    DQMLZB02000101,    //DQML: Dq MotionZigbee
    DQSMZB01000101,    //DQSM: Dq Smoke Zigbee


    /////////////////////////////////////////// AQ Aquara DEVICE ///////////////////////////////////////////
    AQMOZB0220101,  //AQMO:Aqaura Motion

    /////////////////////////////////////////// FPT FOURTH PARTY DEVICE ///////////////////////////////////////////
    //camera with webrtc
    FPTCM3RD0D0101,
    /**
     * UNKNOWDEV closes the list. valueOf() throws IllegalArgumentException for any name not
     * listed, so callers mapping arbitrary strings must handle that themselves.
     */
    UNKNOWDEV;
}
