/*
 * Checks GPStreamAgent and AOADevice directly: how the camera's settings report is parsed into the
 * agent's static flags, the text form of outgoing commands, reading the accessory stream again
 * from its start, and which stream buffers count as frames and reach ffmpegWrapper. The GpCard
 * rule resets agent and player state around each test and gives a folder to plug in as the card.
 */
package com.tortenia.gpstreamlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.hardware.usb.UsbManager;

import com.britelix.host.GPAccessoryHost;
import com.britelix.host.ShadowGPStreamAgent;
import com.britelix.ucam_ajz.device.gpusbcam.GpCard;
import com.britelix.video.ffmpegWrapper;

import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class GPStreamAgentTest {
	@Rule
	public GpCard card = new GpCard();
	private final GPStreamAgent agent = GPStreamAgent.getInstance();

	@Test
	public void settingsReportSetsEveryFlagAndSkipsMalformedParts() {
		// The version and lock flag are set beforehand, so the test can see the version kept and
		// the lock cleared.
		GPStreamAgent.m_strVer = "V1";
		GPStreamAgent.m_bLock = true;
		// "bogus" has no '=' and "version=V2=x" has two, so both parts are skipped while the rest
		// are applied.
		agent.SettingChange(0, "Sta=4131;res=2;stamp=0;bogus;card=16;version=V2=x;timelaps=3;rotate=1");
		// An empty report must change nothing and must not throw.
		agent.SettingChange(0, "");
		// Runs anything SettingChange posted to the main looper before the flags are read.
		ShadowLooper.idleMainLooper();
		// 4131 = 0x1000 + 32 + 2 + 1: G-sensor, mic, recording, SD; every other flag is cleared
		assertTrue(GPStreamAgent.m_bHasSD && GPStreamAgent.m_bRecord && GPStreamAgent.m_bMic && GPStreamAgent.m_bHasGsensor);
		assertFalse(GPStreamAgent.m_bLock || GPStreamAgent.m_bSDError || GPStreamAgent.m_bSDFull || GPStreamAgent.m_bDoubleCam || GPStreamAgent.m_bSsly);
		assertEquals(Arrays.asList(2, 0, 16, 3, 1), Arrays.asList(GPStreamAgent.m_ires, GPStreamAgent.m_istamp,
				GPStreamAgent.m_isdsize, GPStreamAgent.m_isslyqyzl, GPStreamAgent.m_iroate));
		assertEquals("V1", GPStreamAgent.m_strVer);
	}

	@Test
	public void commandsAreSentAsCmdParData() throws Exception {
		GPAccessoryHost.plug(RuntimeEnvironment.getApplication(), card.newFolder());
		// Once a card folder is plugged in, naStart must succeed.
		assertTrue(GPStreamAgent.naStart());
		agent.naSendSetRecTime(3);
		agent.naSendSettings(25, 120, new byte[] {5, (byte) 200});
		agent.naSendUpdatetime();
		ShadowGPStreamAgent.sync();
		assertEquals("cmd:14;par:03;", ShadowGPStreamAgent.commands.get(0));
		// Data bytes are written as unsigned decimals of at least two digits: 5 → "05" and (byte)
		// 200 → "200", which gives "05200".
		assertEquals("cmd:25;par:120;data:05200;", ShadowGPStreamAgent.commands.get(1));
		// The time command's twelve digits depend on the clock, so only their count is checked.
		assertTrue(ShadowGPStreamAgent.commands.get(2).matches("cmd:02;par:00;data:\\d{12};"));
	}

	@Test
	public void theAccessoryIsReadAfreshAfterItIsClosedOrItsStreamEnds() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		GPAccessoryHost.plug(app, card.newFolder());
		// USB permission is granted, so Connect can open the accessory.
		shadowOf(app.getSystemService(UsbManager.class)).grantPermission(GPAccessoryHost.CAMERA);
		// The accessory's stream is this ten-byte file.
		Files.write(RuntimeEnvironment.getTempDirectory().createIfNotExists("usb-accessory").resolve("usb-accessory-file"), "0123456789".getBytes());
		AOADevice device = new AOADevice();
		device.setContext(app);
		byte[] buf = new byte[4];
		assertEquals(0, device.Connect());
		assertEquals(4, device.ReadData(buf, 4, 0));
		device.CloseDevice();
		// After CloseDevice, a new Connect reads from the start again: "0123".
		assertEquals(0, device.Connect());
		assertEquals(4, device.ReadData(buf, 4, 0));
		assertEquals("0123", new String(buf));
		// Asking for ten bytes returns only the six that are left.
		assertEquals(6, device.ReadData(new byte[10], 10, 0));
		// Once the stream has been read to its end, Connect starts it over from the first byte.
		assertEquals(0, device.Connect());
		assertEquals(4, device.ReadData(buf, 4, 0));
		assertEquals("0123", new String(buf));
	}

	@Test
	public void onlyBuffersEndingInAFrameAreCountedAndIgnoredOnesMissThePlayer() throws Exception {
		byte[] frame = GpCard.frame("f");
		// The player is set to MJPEG before any frames are fed.
		ffmpegWrapper.getInstance().naCustomProtocol("MJPEG", "", "");
		GPStreamAgent.m_bIgnoreData = true;
		// An ignored buffer is still counted as a frame, but the player receives nothing.
		agent.StreamData(0, frame, frame.length, 0);
		assertEquals(1, agent.GetFrameCount());
		assertEquals(0, ffmpegWrapper.getInstance().naGetVideoData(new byte[1000], new int[3]));

		GPStreamAgent.m_bIgnoreData = false;
		// A buffer padded with 200 bytes after the frame does not end in a frame and a zero-length
		// one has no frame, so the count stays at 1.
		agent.StreamData(0, Arrays.copyOf(frame, frame.length + 200), frame.length + 200, 1);
		agent.StreamData(0, frame, 0, 2);
		assertEquals(1, agent.GetFrameCount());
		agent.StreamData(0, frame, frame.length, 3);
		assertEquals(2, agent.GetFrameCount());
		int[] head = new int[3];
		// The player hands out the frame whole, and head[0] and head[1] carry the 16x9 size.
		assertEquals(frame.length, ffmpegWrapper.getInstance().naGetVideoData(new byte[1000], head));
		assertEquals(Arrays.asList(16, 9), Arrays.asList(head[0], head[1]));
	}
}
