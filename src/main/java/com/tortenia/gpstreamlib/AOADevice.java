/*
 * Exposes a USB accessory reached through the Android accessory API as a byte-stream device.
 * Connect runs open(). If the first listed accessory lacks permission, the first call requests it.
 * Once permission is granted, a later call opens that accessory, provided its manufacturer and
 * model match the constants. ReadData pulls from a 128 KiB receive buffer that is refilled by
 * single stream reads. A write error, a read error or the end of the stream calls close(), which
 * clears both flags, so the next Connect starts over and may ask for permission again.
 */
package com.tortenia.gpstreamlib;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.tortenia.gpstreamlib.GPStreamAgent.OpenStatus;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class AOADevice implements StreamDeviceInterface {
	
	private static final String TAG = "AOADevice";
	
	/**
	 * Static, so the permission action set by any instance is shared by all instances.
	 */
	private static String m_USBPermission;
	private static final String ACC_MANUF = "Tortenia";
	private static final String ACC_MODEL = "LookInside1.";
	
	private ParcelFileDescriptor mParcelFileDescriptor = null;
	
	private UsbManager mUSBManager;
	
	private FileOutputStream mOutputStream = null;
	private FileInputStream mInputStream = null;
	
	private Context mContext;

	private boolean mfPermissionRequested = false;
	private boolean mfConnectionOpen = false;

	/**
	 * Holds one stream read; m_i32RxIndex is the next unread byte and m_i32RxSize is the end of
	 * valid data.
	 */
	private byte m_RxBuffer[] = new byte[0x20000];
	private int m_i32RxSize; 
	private int m_i32RxIndex = 0;

	public native static boolean naResetUSB(int fileDescriptor);
	private int m_LastError = 0;


	@Override
	public void SetPremission(String mPermission) {
		m_USBPermission = mPermission;
	}
	
	public void setContext(final Context context) {
		// Replacing the context drops any open connection and clears the permission flag, so the
		// next Connect queries the new UsbManager from scratch.
		if (mfConnectionOpen == true) {
			close();
		}
		mfPermissionRequested = false;
		mfConnectionOpen = false;
		mContext = context;
		mUSBManager = (UsbManager)mContext.getSystemService(Context.USB_SERVICE);
	}
	
	@Override
	public int Connect() {
		return open().getValue();
	}

	
	@Override
	public int CloseDevice() {
		// The descriptor is handed to the native reset before close() releases it, because
		// afterwards mParcelFileDescriptor is null.
		try {
			if (mParcelFileDescriptor != null) {
				int fd = mParcelFileDescriptor.getFd();
				if (fd >= 0) {
					naResetUSB(fd);
				}
			}
		} catch (IllegalStateException e) {
			
		}
		close();
		return 0;
	}

	@Override
	public int WriteData(byte[] buf, int length, int flag) {
		write(buf, length);
		return 0;
	}

	@Override
	public int ReadData(byte[] buf, int length, int flag) {
		// Calls read until length bytes are gathered or a call returns nothing, which happens when
		// the connection is closed or fails; a refill can block until the accessory sends data.
		int bytesRead = 0;

		int result = 0;
		while (length > 0) {
			bytesRead = read(buf, result, length, flag);
			if (bytesRead <= 0) {
				break;
			}
			result += bytesRead;
			length -= bytesRead;
		}

		return result;
	}
	
	@Override
	public int GetLastError() {
		return m_LastError;
	}

	private OpenStatus open() {
		if (mfConnectionOpen == true) {
			return OpenStatus.CONNECTED;
		}
		UsbAccessory[] accessoryList = mUSBManager.getAccessoryList();
		if ((accessoryList != null) && (accessoryList.length > 0)) {
			// Only the first accessory in the list is ever considered.
			if (mUSBManager.hasPermission(accessoryList[0])) {
				return open(accessoryList[0]);
			} else {
				// After one request, later calls without a grant fall through to NO_ACCESSORY
				// until close() or setContext clears the flag.
				if (!mfPermissionRequested) {
					Log.i(TAG, "Requesting USB permission");
					// Mutable: the system adds the accessory and the grant to the intent it sends.
					PendingIntent permissionIntent = PendingIntent.getBroadcast(mContext,
							0, new Intent(m_USBPermission), PendingIntent.FLAG_MUTABLE);
					mUSBManager.requestPermission(accessoryList[0], permissionIntent);
					mfPermissionRequested = true;
					return OpenStatus.REQUESTING_PERMISSION;
				}
			}
		}
		return OpenStatus.NO_ACCESSORY;
	}

	private OpenStatus open(UsbAccessory accessory) {
		if (mfConnectionOpen == true) {
			return OpenStatus.CONNECTED;
		}
		// A mismatched accessory is never opened, even with permission.
		if (ACC_MANUF.equals(accessory.getManufacturer()) && ACC_MODEL.equals(accessory.getModel())) {
			mParcelFileDescriptor = mUSBManager.openAccessory(accessory);
			if (mParcelFileDescriptor != null) {
				FileDescriptor fd = mParcelFileDescriptor.getFileDescriptor();
				mOutputStream = new FileOutputStream(fd);
				mInputStream = new FileInputStream(fd);
				if (mInputStream == null || mOutputStream == null) {
					return OpenStatus.NO_PARCEL;
				}
				mfConnectionOpen = true;
			} else {
				Log.e(TAG, "openAccessory failed!");
				return OpenStatus.NO_PARCEL;
			}
		} else {
			Log.i(TAG, "Unknown accessory: " + accessory.getManufacturer() + ", " + accessory.getModel());
			return OpenStatus.UNKNOWN_ACCESSORY;
		}
		
		return OpenStatus.CONNECTED;
	}

	private void close() {
		if (mfConnectionOpen == false) {
			return;
		}
		
		mfPermissionRequested = false;
		mfConnectionOpen = false;
		// Bytes left from this connection are not served to the next one.
		m_i32RxSize = 0;
		m_i32RxIndex = 0;
		try {
			if (mInputStream != null) {
				mInputStream.close();
			}
		} catch (IOException ex) {
			Log.w(TAG, "Exception when closing Input Stream", ex);
		}
		mInputStream = null;

		try {
			if (mOutputStream != null) {
				mOutputStream.close();
			}
		} catch (IOException ex) {
			Log.w(TAG, "Exception when closing Output Stream", ex);
		}
		mOutputStream = null;

		try {
			// Waits 300 ms between closing the streams and closing the descriptor.
			Thread.sleep(300);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		try {
			if (mParcelFileDescriptor != null) {
				mParcelFileDescriptor.close();
			}
		} catch (IOException ex) {
			Log.w(TAG, "Exception when closing File Descriptor", ex);
		}
		mParcelFileDescriptor = null;
	}

	private void write(byte[] buffer, int length) {
		if (mfConnectionOpen == false) {
			return;
		}
		try {
			// Writes from different threads are serialized on the stream object.
			synchronized (mOutputStream) {
				mOutputStream.write(buffer, 0, length);
			}
		} catch (IOException e) {
			close();
		}
	}

	// Serves data from the internal receive buffer, refilling it from the accessory once it is drained
	private int read(byte[] dest, int offset, int length, int ReadFormat) {
		if (mfConnectionOpen == false) {
			return 0;
		}
		int numberRead = 0;
		int numberTotal = 0;
		// Example: with 10 bytes buffered, index 7 and a request for 5, the 3 left are copied, a
		// refill of 100 bytes follows, 2 more are copied and 5 is returned.
		int remaining = m_i32RxSize - m_i32RxIndex;

		if (length > remaining) {
			if (remaining > 0) {
				System.arraycopy(m_RxBuffer, m_i32RxIndex, dest, offset, remaining);
				numberTotal = remaining;
				length -= remaining;
				offset += remaining;
				m_i32RxIndex += remaining;
			}
			if (m_i32RxIndex == m_i32RxSize) {
				try {
					m_i32RxSize = mInputStream.read(m_RxBuffer);
					// The end of the stream closes the connection, as a read error does.
					if (m_i32RxSize < 0) {
						close();
					}
					m_i32RxIndex = 0;
					remaining = m_i32RxSize - m_i32RxIndex;
				}catch (IOException e) {
					// The bytes already copied are still returned.
					remaining = 0;
					close();
				}
			}
		}
		// If the refill hit end of stream, remaining is negative, so length drops below 1 and only
		// the earlier copied bytes count.
		if (length > remaining) {
			length = remaining;
		}
		if (length > 0) {
			System.arraycopy(m_RxBuffer, m_i32RxIndex, dest, offset, length);
			numberRead = length;
			m_i32RxIndex += length;
			numberTotal += numberRead;
		}

		return numberTotal;
	}
}
