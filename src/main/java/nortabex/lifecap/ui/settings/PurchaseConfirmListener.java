package nortabex.lifecap.ui.settings;

/**
 * Interface for communication between activity and preferences elements
 */
public interface PurchaseConfirmListener {

    /**
     * Callers in this package pass true only after a purchase has passed validation.
     */
    void onConfirmed(boolean purchased);
}
