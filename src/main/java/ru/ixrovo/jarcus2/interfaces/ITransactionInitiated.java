package ru.ixrovo.jarcus2.interfaces;

import com.ru.ingenico.jarcus2.UserAuth;

/**
 * The interface requires the user to override methods that are needed during the transaction
 */
public interface ITransactionInitiated {
    void onTransactionInitiated();
    /**
     * Variant that carries the user authentication data for the transaction.
     */
    void onTransactionInitiated(UserAuth userAuth);
}
