/*
 * Receives action strings; WearController's handleData calls only the single-argument form.
 */
package wear.it.common;

import android.os.Bundle;

public interface WearActionInterface {
    void actionReceived(String action);

    void actionReceived(String action, Bundle bundle);
}
