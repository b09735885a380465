// Stand-in for the store app's buy screen, started for result by the purchase flow. It answers
// unpaid (cancelled) unless a test has called BillingStore.setPay(true); then the store records the
// purchase and the screen returns its data and signature.
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class BuyActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent in = getIntent();
        Intent data = new Intent();
        BillingStore store = BillingStore.running;
        try {
            if (store != null && store.pays()) {
                String[] p = store.own(in.getStringExtra("packageName"), in.getStringExtra("sku"), in.getStringExtra("payload"));
                data.putExtra(IInAppBillingService.RESPONSE_CODE, IInAppBillingService.BILLING_OK)
                        .putExtra(IInAppBillingService.PURCHASE_DATA, p[0]).putExtra(IInAppBillingService.DATA_SIGNATURE, p[1]);
                setResult(RESULT_OK, data);
            } else {
                setResult(RESULT_CANCELED, data.putExtra(IInAppBillingService.RESPONSE_CODE, IInAppBillingService.BILLING_USER_CANCELED));
            }
        } catch (Exception e) {
            setResult(RESULT_CANCELED, data.putExtra(IInAppBillingService.RESPONSE_CODE, IInAppBillingService.BILLING_UNAVAILABLE));
        }
        finish();
    }
}
