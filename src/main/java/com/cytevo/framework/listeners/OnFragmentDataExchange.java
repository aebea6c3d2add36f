/*
 * A single callback that passes a Bundle of data.
 */
package com.cytevo.framework.listeners;

import android.os.Bundle;

public interface OnFragmentDataExchange {
    void onFragmentData(Bundle bundle);
}
