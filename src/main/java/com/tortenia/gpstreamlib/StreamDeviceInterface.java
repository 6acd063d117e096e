/*
 * Defines the device link operations that GPStreamAgent delegates to, with AOADevice as the
 * implementation it creates.
 */
package com.tortenia.gpstreamlib;

import android.content.Context;

public interface StreamDeviceInterface {

	int Connect();

	int CloseDevice();

	int WriteData(byte[] buf, int length, int flag);

	int ReadData(byte[] buf, int length, int flag);

	int GetLastError();

	void SetPremission(String permission);

	void setContext(Context context);
}
