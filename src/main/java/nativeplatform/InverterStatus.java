package nativeplatform;

/** Problem states reported for a plant's inverter. */
public enum InverterStatus {
    /**
     * Reordering these changes ordinal() and the order returned by values().
     */
    NO_CONTACT, FAULT, INVERTER_OFFLINE
}
