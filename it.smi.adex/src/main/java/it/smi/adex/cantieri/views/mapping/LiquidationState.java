/*
 * Maps liquidation states to Italian display descriptions, which toString returns and fromString
 * reads back.
 */
package it.smi.adex.cantieri.views.mapping;

enum LiquidationState {

    NONE(""), LS("In liquidazione"), LN("Non in liquidazione");

    private final String description;

    private LiquidationState(String description) {
        this.description = description;

    }

    @Override
    public String toString() {
        return this.description;
    }

    public static LiquidationState fromString(String code) {

        if (code != null) {
            for (LiquidationState b : LiquidationState.values()) {
                // Matches case-insensitively against the description, not the constant name. A
                // null or unmatched code gives null.
                if (code.equalsIgnoreCase(b.description)) {
                    return b;
                }
            }
        }
        return null;
    }

}
