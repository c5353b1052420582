// Stand-in for the Google Pay AutoResolveHelper: resolveTask(task, activity, requestCode) hands the
// task's outcome to the activity's onActivityResult, as the payment sheet would: RESULT_OK with the
// PaymentData, or 1 (an error) when the task failed.
package com.google.android.gms.wallet;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import java.lang.reflect.Method;

public class AutoResolveHelper {
    public static <T> void resolveTask(Task<T> task, final Activity activity, final int requestCode) {
        task.addOnCompleteListener((Task<T> done) -> {
            Intent data = new Intent();
            int resultCode = Activity.RESULT_OK;
            try {
                T result = done.getResult(ApiException.class);
                if (result instanceof PaymentData) data.putExtra(PaymentData.EXTRA, ((PaymentData) result).getPaymentMethodToken().getToken());
            } catch (ApiException e) {
                resultCode = 1;
            }
            try {
                Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
                onActivityResult.setAccessible(true);
                // The activity's onActivityResult is called directly, with no payment sheet shown
                // and never RESULT_CANCELED, unlike the real helper, which starts the sheet and
                // delivers its result later.
                onActivityResult.invoke(activity, requestCode, resultCode, data);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
    }
}
