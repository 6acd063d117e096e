/*
 * Stand-in for CamWrapper of the GP Wi-Fi camera library tortenia.com.GPCamLib, which is not part
 * of this project. There is no camera behind it: a host or test sets the connection status and
 * the mode, and reads what was sent.
 */
package tortenia.com.GPCamLib;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CamWrapper {

	public static int m_nModeStatus = 0;
	/** Connection status GPCamGetStatus() answers: 2 = connected. */
	public static int m_nStatus = 0;
	/** The GPS texts sent, oldest first. */
	public static final List<String> m_SentGps = Collections.synchronizedList(new ArrayList<String>());

	private static final CamWrapper m_Instance = new CamWrapper();

	public static CamWrapper getComWrapperInstance(){
		return m_Instance;
	}

	public int GPCamGetStatus(){
		return m_nStatus;
	}

	public void GPCamSendGps(byte[] data, int len){
		m_SentGps.add(new String(data, 0, len));
	}
}
