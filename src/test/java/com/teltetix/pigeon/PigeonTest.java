package com.teltetix.pigeon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.teltetix.falcon.Falcon;
import com.teltetix.testing.Projector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PigeonTest {
    @Rule
    public Projector projector = new Projector().with("name", "Meeting room").with("passcode", "1234")
            .with("features", "pix,web,split");

    @Test
    public void discoveryFindsTheProjectorWithItsFields() {
        Falcon.ProjectorInfo info = projector.discover();
        assertEquals("Meeting room", info.getName());
        assertEquals("SP-1", info.getModel());
        assertEquals("127.0.0.1", info.getAddress().getHostAddress());
        assertEquals(2425, info.getWifiDisplayPortNumber());
        assertEquals(63630, info.getRemoteControlPortNumber());
        assertEquals("1234", info.getPasscode());
        assertTrue(info.supportsSplitScreen() && info.supportsWebViewer() && !info.supportsLiveCam());
    }

    @Test
    public void standbyJpegArrivesByteForByte() throws Exception {
        byte[] jpeg = { (byte) 0xff, (byte) 0xd8, 1, 2, 3, (byte) 0xff, (byte) 0xd9 };
        Client client = Pigeon.createPigeonClient("1.0", "127.0.0.1", 2425);
        client.sendJpegStreamToServer(new ByteArrayInputStream(jpeg));
        projector.awaitFramesAbove(0);
        Pigeon.releasePigeonClient(client);

        assertArrayEquals(jpeg, Files.readAllBytes(projector.projector.getFrame(1).toPath()));
    }

    @Test
    public void grantedLayoutIsKeptAndARefusalComesBackAsARefusal() throws Exception {
        Client client = Pigeon.createPigeonClient("1.0", "127.0.0.1", 2425);
        assertEquals(Client.RequestResult.ALLOW, client.requestStreaming(2, 2));
        assertEquals(2, ((MultiRegionsDisplay) client).getNumberOfRegions());
        assertEquals(2, ((MultiRegionsDisplay) client).getPosition());
        Pigeon.releasePigeonClient(client);

        projector.restartWith("refuse", "true");
        client = Pigeon.createPigeonClient("1.0", "127.0.0.1", 2425);
        assertEquals(Client.RequestResult.DENY, client.requestStreaming(0, 0));
        Pigeon.releasePigeonClient(client);
    }

    @Test
    public void notificationsReachBothListenerKindsOnTheMainLooper() {
        final List<String> heard = new ArrayList<String>();
        Client client = Pigeon.createPigeonClient("1.0", "127.0.0.1", 2425);
        Client.OnNotificationListener listener = new Client.OnNotificationListener() {
            public void onRemoteRequestToStart(Client c, int n, int p) {
            }

            public void onRemoteRequestToStop(Client c) {
                assertSame(Looper.getMainLooper(), Looper.myLooper());
                heard.add("stop");
            }

            public void onRemoteRequestToChangePostion(Client c, int n, int p) {
                heard.add("position " + n + "-" + p);
            }

            public void onRemoteRequestToDisconnect(Client c) {
            }
        };
        client.setOnNotificationListener(listener);
        client.addOnNotificationListener(listener);
        client.setOnNotificationListener(null);
        client.requestStreaming(0, 0);

        projector.projector.notifyStop();
        projector.projector.notifyChangePosition(4, 3);
        Projector.await(() -> heard.size() == 2);
        Pigeon.releasePigeonClient(client);

        assertEquals("[stop, position 4-3]", heard.toString());
        assertEquals(4, ((MultiRegionsDisplay) client).getNumberOfRegions());
    }

    @Test
    public void aKeyArrives() throws Exception {
        projector.discover().sendKey(14);
        Projector.await(() -> projector.projector.getKeys().contains(14));
    }
}
