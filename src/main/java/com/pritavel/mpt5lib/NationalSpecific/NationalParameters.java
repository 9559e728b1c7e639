package com.pritavel.mpt5lib.NationalSpecific;

import com.pritavel.mpt5lib.MPT5Records;

/**
 * Additional parameter values specific to current national version of taximeter.<br>
 *
 * Synchronization for all methods to Lock variable.<br>
 * Awoid to communicate over communicator in synchronized methods.
 *
 */
public class NationalParameters {

    /**
     * Each ordinal indexes itemLoaded, whose length is LAST_ITEM.ordinal(). LAST_ITEM must stay
     * last and has no slot of its own. New items go just before it.
     */
    public static enum Individual_t {

        FAULT_MEM_INDEX,
        CAN_PERIPH_BUS_SPEED,
        CAN_PERIPH_PERIPH_MODE,
        CAN_PERIPH_IDETIFIER_TYPE,
        CAN_PERIPH_ACCEPTANC_MODE,
        CAN_PERIPH_RX_IDENTIFIER_0,
        CAN_PERIPH_RX_IDENTIFIER_1,
        CAN_PERIPH_MASK_0,
        CAN_PERIPH_MASK_1,
        CAN_EVAL_VEHICLE_ID,
        CAN_EVAL_IDENTIFIER_SPEED,
        CAN_EVAL_SPEED_DATA_OFFSET,
        CAN_EVAL_SPEED_COUNT_OF_DATA,
        CAN_EVAL_SPEED_DATA_MASK,
        CAN_EVAL_SPEED_COEF_NUMERATOR,
        CAN_EVAL_SPEED_COEF_DENUMERATOR,
        CAN_EVAL_SPEED_FORMAT,
        DEFAULT_VIRTUAL_TARIFF_ID,
        DEFAULT_CONTRACT_RIDE_ID,
        SIG_GEN_MODE,
        LANGUAGE_MODE,
        DRIVER_IDENTIFICATION,
        RESERVED_1,
        TURN_OFF_TIME_MINUTES,
        EDITATION_STEP,
        DAILY_DRIV_REC_MARK_OF_INVENTORY,
        DAILY_DRIV_REC_MARK_OF_INV_TIMESTAMP,
        USER_MARK_OF_INVENTORY,
        USER_MARK_INVENTORY_TIMESTAMP,
        INVENTORY_MARK,
        INVENTORY_MARK_TIMESTAMP,
        MEMORY_MODULE_HEAP_POINTER,
        MEMORY_MODULE_RECORD_COUNTER,
        MEMORY_MODULE_HEADS_USAGE,
        MEMORY_MODULE_NUMBER,
        MEMORY_MODULE_TYPE,
        MEMORY_MODULE_MANUFACT_DATE,
        PAIRED_TAXIMETER_NUMBER_FOR_FM5,
        PAIRED_TAXIMETER_NUMBER_FOR_FP5,
        SERIAL_NUMBER_FP5,
        BILL_COUNTER,
        VAT_TARIFF,
        ABS_DISCOUNT_LIST_ENABLE,
        REL_DISCOUNT_LIST_ENABLE,
        SURCHARGE_LIST_ENABLE,
        CONTRACT_LIST_ENABLE,
        VIRTUAL_TARIFF_LIST_ENABLE,
        OWN_ABS_DISCOUNT_ENABLE,
        OWN_REL_DISCOUNT_ENABLE,
        OWN_SURCHARGE_ENABLE,
        OWN_CONTRACT_PRICE_ENABLE,
        EDITED_LISTS_EDIT_ENDABLE,
        GUI_IN_FREE_ENABLE,
        GUI_IN_OCCUPIED_ENABLE,
        GUI_IN_KASA_ENABLE,
        PRIVATE_ENABLE,
        STORNO_ENABLE,
        TARIFF_GROUPS_SYSTEM_ENABLE,
        VAT_PAYER_ENABLE,
        INSTALLMENT_REGIME_ENABLE,
        FP5_TOTAL_COUNTERS,
        IMPULSE_INPUT_DIVIDER_SETTINGS,
        SERVICE_NUMBER,
        EXPIRATION_DATE,
        LAMP_ENABLE_STATUS,
        PRIVATE_STATUS,
        FP5_ACTUAL_STATE,
        FP5_MANUFACT_DATE,
        FP5_HW_VERSION,
        MODULE_INTERFACE_PERMANENT_ENABLE,
        QUICK_SELECTION,
        IO1_FUNCTIONALITY,
        IO2_FUNCTIONALITY,
        RS232_INTERFACE_PERMANENT_ENABLE,
        PAIRED_FP5_NUMBER_FOR_FM5,
        MEMORY_MODULE_RECORD_MAX_COUNT,
        MULTI_DRIVER_SYSTEM_ENABLE,
        LAST_WORKSHIFT_INV_MARK,
        LAST_WORKSHIFT_INV_MARK_TIMESTAMP,
        WORK_SHIFT_ENABLE,
        KASA_AUTO_EXIT_ENABLE,
        GPS_ENABLE,
        ACTUAL_GPS,
        START_RIDE_GPS,
        END_RIDE_GPS,
        WORK_SHIFT_COUNTER,
        START_END_RIDE_TEXTS_ENABLE,
        BLUETOOTH_ENABLE,
        ACTUAL_SPEED,
        PRINTER_STATUS,
        FB_USER_MEMORY_PRINT_ORDER,
        FB_DYN_PART_CLEAR_ON_START_RIDE_ENABLE,
        INTERNAL_CONTROL_APS_ENABLE,
        /**
         * Type: bool
         *
         * If set (true), than Taxi panel is enabled.
         */
        TAXI_PANEL_ENABLE,
        LAST_ITEM,
    }

    /**
     * Marks every parameter as not yet loaded (0).
     */
    protected NationalParameters() {
        for (int i = 0; i < Individual_t.LAST_ITEM.ordinal(); i++) {
            itemLoaded[i] = 0;
        }
    }
    /**
     * Guards every field below. Readers should hold it too, so they see a value and its loaded
     * mark together.
     */
    Object lock = new Object();

    /**
     * Starting gps coordinates for actual ride. For communication between listener and client.
     */
    protected MPT5Records.GpsCoordinate startRideGps = new MPT5Records.GpsCoordinate();
    /**
     * Ending gps coordinates for actual ride. For communication between listener and client.
     */
    protected MPT5Records.GpsCoordinate endRideGps = new MPT5Records.GpsCoordinate();

    /**
     * 1 once applyParameter has processed that parameter, 0 before. Passing LAST_ITEM would index
     * past the end and throw ArrayIndexOutOfBoundsException.
     */
    protected int[] itemLoaded = new int[Individual_t.LAST_ITEM.ordinal()];

    protected boolean absDiscountListEnable = false;
    protected boolean relDiscountListEnable = false;
    protected boolean surchargeListEnable = false;
    protected boolean contractListEnable = false;
    protected boolean ownAbsDiscountEnable = false;
    protected boolean ownRelDiscountEnable = false;
    protected boolean ownSurchargeEnable = false;
    protected boolean ownContractPriceEnable = false;
    protected boolean privateEnable = false;
    protected boolean stornoEnable = false;
    protected int privateStatus = 0;

    protected boolean lampEnableStatus;
    protected boolean multiDriverSystemEnable;

    protected boolean gpsEnable;

    protected int printerStatus;
    protected int fbUserMemoryPrintOrder;

    protected boolean fbDynPartClearOnStartRideEnable;

    protected boolean startEndRideTextsEnable;
    protected boolean virtualTariffListEnable;

    protected boolean tariffGroupsSystemEnable;

    protected boolean taxiPanelEnable;


    /**
     * Stores the value of the given parameter and marks it as loaded.
     *
     * @param aPairs raw value bytes of the parameter received from taximeter.
     */
    protected void applyParameter(final Individual_t aIndividual, final byte[] aPairs) {
        // The stored value and the loaded mark change under one lock. A reader holding lock never
        // sees the mark without the value.
        synchronized (lock) {
            switch (aIndividual) {
                // The raw bytes go whole to the coordinate record. Their length and layout are
                // checked there, not here.
                case START_RIDE_GPS:
                    startRideGps.parseCoordinates(aPairs);
                    break;
                case END_RIDE_GPS:
                    endRideGps.parseCoordinates(aPairs);
                    break;
                case ABS_DISCOUNT_LIST_ENABLE:
                    // Flags take byte 3 of a 4-byte big-endian int, the LO byte. aPairs needs at
                    // least 4 bytes or this throws. A value of 256 (00 00 01 00) reads as false.
                    absDiscountListEnable =
                            aPairs[3] != 0; //value is int32 on this position, only LO byte is significant
                    break;
                case REL_DISCOUNT_LIST_ENABLE:
                    relDiscountListEnable =
                            aPairs[3] != 0;//value is int32 on this position, only LO byte is significant
                    break;
                case SURCHARGE_LIST_ENABLE:
                    surchargeListEnable = aPairs[3] != 0;//value is int32 on this position, only LO byte is significant
                    break;
                case CONTRACT_LIST_ENABLE:
                    contractListEnable = aPairs[3] != 0;//value is int32 on this position, only LO byte is significant
                    break;
                case OWN_ABS_DISCOUNT_ENABLE:
                    ownAbsDiscountEnable =
                            aPairs[3] != 0;//value is int32 on this position, only LO byte is significant
                    break;
                case OWN_REL_DISCOUNT_ENABLE:
                    ownRelDiscountEnable =
                            aPairs[3] != 0;//value is int32 on this position, only LO byte is significant
                    break;
                case OWN_SURCHARGE_ENABLE:
                    ownSurchargeEnable =
                            aPairs[3] != 0;//value is int32 on this position, only LO byte is significant
                    break;
                case OWN_CONTRACT_PRICE_ENABLE:
                    ownContractPriceEnable =
                            aPairs[3] != 0;//value is int32 on this position, only LO byte is significant
                    break;
                case PRIVATE_ENABLE:
                    privateEnable =
                            aPairs[3] != 0;//value is int32 on this position, only LO byte is significant
                    break;
                case STORNO_ENABLE:
                    stornoEnable =
                            aPairs[3] != 0;//value is int32 on this position, only LO byte is significant
                    break;
                case LAMP_ENABLE_STATUS:
                    lampEnableStatus =
                            aPairs[3] != 0;//value is int32 on this position, only LO byte is significant
                    break;
                case MULTI_DRIVER_SYSTEM_ENABLE:
                    multiDriverSystemEnable = aPairs[3] != 0;
                    break;
                case GPS_ENABLE:
                    gpsEnable = aPairs[3] != 0;
                    break;
                case FB_DYN_PART_CLEAR_ON_START_RIDE_ENABLE:
                    fbDynPartClearOnStartRideEnable = aPairs[3] != 0;
                    break;
                case PRIVATE_STATUS:
                    // Stores the signed LO byte, so 0xFF becomes -1 and the range is -128..127.
                    // The upper three bytes are ignored.
                    privateStatus = aPairs[3];
                    break;
                case PRINTER_STATUS:
                    printerStatus = aPairs[3];
                    break;
                case FB_USER_MEMORY_PRINT_ORDER:
                    fbUserMemoryPrintOrder = aPairs[3];
                    break;
                case START_END_RIDE_TEXTS_ENABLE:
                    startEndRideTextsEnable = aPairs[3] != 0;
                    break;
                case VIRTUAL_TARIFF_LIST_ENABLE:
                    virtualTariffListEnable = aPairs[3] != 0;
                    break;
                case TARIFF_GROUPS_SYSTEM_ENABLE:
                    tariffGroupsSystemEnable = aPairs[3] != 0;
                    break;
                case TAXI_PANEL_ENABLE:
                    taxiPanelEnable = aPairs[3] != 0;
                    break;
                // Parameters without a field here are still marked loaded below.
                default:
                    break;
            }

            // Set after the value is stored, and for every case including default.
            itemLoaded[aIndividual.ordinal()] = 1;
        }
    }
}
