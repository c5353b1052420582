// Stand-in for the Google Pay PaymentsClient: isReadyToPay and loadPaymentData both answer from the
// switches on Wallet.
package com.google.android.gms.wallet;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class PaymentsClient {
    public final Wallet.WalletOptions options;

    PaymentsClient(Wallet.WalletOptions options) {
        this.options = options;
    }

    public Task<Boolean> isReadyToPay(IsReadyToPayRequest request) {
        // The request is ignored and the answer is only Wallet.readyToPay, unlike the real client,
        // which checks the device and the request.
        return new Task<Boolean>(Wallet.readyToPay, null);
    }

    public Task<PaymentData> loadPaymentData(PaymentDataRequest request) {
        if (Wallet.readyToPay && Wallet.paymentToken != null) return new Task<PaymentData>(new PaymentData(Wallet.paymentToken), null);
        return new Task<PaymentData>(null, new ApiException("Google Pay gave no payment"));
    }
}
