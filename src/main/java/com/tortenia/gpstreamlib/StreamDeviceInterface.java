package com.tortenia.gpstreamlib;

import android.content.Context;

/**
 * Transport behind GPStreamAgent, which creates an AOADevice when it needs an implementation.
 */
public abstract interface StreamDeviceInterface {

	public abstract int Connect();

	public abstract int CloseDevice();

	public abstract int WriteData(byte[] paramArrayOfByte, int paramInt1, int paramInt2);

	public abstract int ReadData(byte[] paramArrayOfByte, int paramInt1, int paramInt2);

	public abstract int GetLastError();

	public abstract void SetPremission(String paramString);

	public abstract void setContext(Context paramContext);
}
