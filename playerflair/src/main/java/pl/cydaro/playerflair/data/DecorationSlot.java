package pl.cydaro.playerflair.data;

/**
 * Slot a decoration is attached to; unknown ids fall back to BACK.
 */
public enum DecorationSlot {
    HEAD("head"),
    CAPE("cape"),
    WINGS("wings"),
    BACK("back"),
    SHOULDER_LEFT("shoulder_left"),
    SHOULDER_RIGHT("shoulder_right"),
    WAIST("waist");

    private final String id;

    DecorationSlot(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    /**
     * The match is exact and case-sensitive. Null, "Head" or any unknown id returns BACK, so this
     * never returns null.
     */
    public static DecorationSlot byId(String id) {
        for (DecorationSlot slot : values()) {
            if (slot.id.equals(id)) return slot;
        }
        return BACK;
    }
}
