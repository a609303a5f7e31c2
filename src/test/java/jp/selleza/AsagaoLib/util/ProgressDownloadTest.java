/*
 * Runs ProgressDownload and HttpUtil against com.sun.net.httpserver servers on the loopback
 * address under Robolectric. The tests check the object each download posts to a main-looper
 * Handler and the file left in a temporary folder. Every server is recorded in servers and stopped
 * in tearDown. A stalling response blocks on the release latch, which tearDown opens so the
 * blocked server threads can finish. The body is 25000 pseudo-random bytes from a fixed seed, so
 * saved files are compared byte for byte, and awaitMessage takes exactly one posted object at a
 * time.
 */
package jp.selleza.AsagaoLib.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Downloads through ProgressDownload, as the reader app starts them, from a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class ProgressDownloadTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The response header gives this 25000-byte length, and the progress dialog's maximum of 25 is
	 * checked against it.
	 */
	private final byte[] body = new byte[25000];
	/**
	 * This starts at one, so stalled exchanges wait on it until tearDown counts it down or 30
	 * seconds pass.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	private final List<Object> msgs = new ArrayList<>();
	private final List<HttpServer> servers = new ArrayList<>();
	private Activity act;
	private Handler handler;
	private String folder;

	@Before
	public void setUp() {
		// Seed 4 gives the same bytes on every run.
		new Random(4).nextBytes(body);
		act = Robolectric.buildActivity(Activity.class).setup().get();
		handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				msgs.add(msg.obj);
			}
		};
		folder = tmp.getRoot().getPath();
	}

	@After
	public void tearDown() {
		release.countDown();
		for (HttpServer s : servers) {
			s.stop(0);
		}
	}

	/** Starts a server on 127.0.0.1 and returns the URL of its file /f.bin. */
	private String serve(int port, HttpHandler h) throws Exception {
		// Port 0 lets the system pick a free port, and the URL reads the port back from the bound
		// address.
		HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		s.createContext("/", h);
		// A cached pool lets a stalled exchange hold one thread while later requests are still
		// served.
		s.setExecutor(Executors.newCachedThreadPool());
		s.start();
		servers.add(s);
		return "http://127.0.0.1:" + s.getAddress().getPort() + "/f.bin";
	}

	/** Sends the whole body, or only its first 5000 bytes and then stalls until the test ends. */
	private void send(HttpExchange ex, boolean stall) throws IOException {
		// The full length is declared even when stalling, so the client keeps waiting for the
		// 20000 bytes that never come. A wait of 0 returns at once for a normal send.
		ex.sendResponseHeaders(200, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body, 0, stall ? 5000 : body.length);
		out.flush();
		try {
			release.await(stall ? 30 : 0, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		ex.close();
	}

	/** Idles the main looper until the handler has a message, and returns it. */
	private Object awaitMessage() throws Exception {
		// This waits up to 1000 rounds of 20 ms, about 20 seconds, idling the looper so the posted
		// message reaches the handler. It then insists on exactly one message and removes it, so
		// the next wait starts empty.
		for (int i = 0; i < 1000 && msgs.isEmpty(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(1, msgs.size());
		return msgs.remove(0);
	}

	private void awaitFile(File f) throws Exception {
		// This polls for up to about ten seconds without idling the looper. Only the download
		// thread needs to create the file.
		for (int i = 0; i < 500 && !f.exists(); i++) {
			Thread.sleep(20);
		}
		assertTrue(f.exists());
	}

	@Test
	public void downloadSavesTheFileAndReports1001() throws Exception {
		String url = serve(0, ex -> send(ex, false));

		new ProgressDownload(act, 0).Download(url, folder, "f.bin", handler);
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		// The latest dialog is the ProgressDialog; its maximum is 25 for the 25000-byte body.
		assertEquals(25, dialog.getMax());

		assertEquals(1001, awaitMessage());
		// By the time 1001 arrives, the dialog has been dismissed.
		assertFalse(dialog.isShowing());
		assertArrayEquals(body, Files.readAllBytes(new File(folder, "f.bin").toPath()));
	}

	@Test
	public void httpUtilAsksAgainAfterAFailureAndForEachDownload() throws Exception {
		AtomicInteger calls = new AtomicInteger();
		// The counter makes only the first request fail with 404, so later calls show whether
		// HttpUtil asks the server again.
		String url = serve(0, ex -> {
			if (calls.getAndIncrement() == 0) {
				ex.sendResponseHeaders(404, -1);
				ex.close();
				return;
			}
			send(ex, false);
		});
		HttpUtil http = new HttpUtil();

		// The failure comes back as the negated status, -404. Both later calls return 1, one of
		// them for a new file name.
		assertEquals(-404, http.FileDownload(url, folder, "f.bin"));
		assertEquals(1, http.FileDownload(url, folder, "f.bin"));
		assertEquals(1, http.FileDownload(url, folder, "g.bin"));
		assertArrayEquals(body, Files.readAllBytes(new File(folder, "g.bin").toPath()));
	}

	@Test
	public void missingFileOrUnreachableServerReports1002() throws Exception {
		String url = serve(0, ex -> {
			ex.sendResponseHeaders(404, -1);
			ex.close();
		});
		new ProgressDownload(act, 0).Download(url, folder, "f.bin", handler);
		assertEquals(1002, awaitMessage());

		// The same URL on a stopped server fails to connect, which also yields 1002.
		servers.get(0).stop(0);
		new ProgressDownload(act, 0).Download(url, folder, "f.bin", handler);
		assertEquals(1002, awaitMessage());
	}

	@Test
	public void credentialsOnPort80Report1200WhenRefusedAnd1001WhenAccepted() throws Exception {
		String good = "Basic " + Base64.getEncoder().encodeToString("id:pw".getBytes());
		String url = serve(80, ex -> {
			// Only the exact Basic header for "id:pw" gets the body. Any other request receives a
			// 401 with a Basic challenge.
			if (good.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
				send(ex, false);
				return;
			}
			ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"books\"");
			ex.sendResponseHeaders(401, -1);
			ex.close();
		});

		new ProgressDownload(act, 0).Download(url, folder, "f.bin", handler, "id", "wrong");
		assertEquals(1200, awaitMessage());

		new ProgressDownload(act, 0).Download(url, folder, "f.bin", handler, "id", "pw");
		assertEquals(1001, awaitMessage());
		assertArrayEquals(body, Files.readAllBytes(new File(folder, "f.bin").toPath()));
	}

	@Test
	public void stalledDownloadTimesOutWith1003AndDeletesThePartialFile() throws Exception {
		String url = serve(0, ex -> send(ex, true));
		ProgressDownload pd = new ProgressDownload(act, 0);
		// The timeout is shortened so the stall after the first 5000 bytes ends the download with
		// 1003.
		pd.mTimeout = 5;

		pd.Download(url, folder, "f.bin", handler);

		assertEquals(1003, awaitMessage());
		assertFalse(new File(folder, "f.bin").exists());
	}

	@Test
	public void cancelButtonDeletesThePartialFile() throws Exception {
		String url = serve(0, ex -> send(ex, true));
		File f = new File(folder, "f.bin");

		new ProgressDownload(act, 0).Download(url, folder, "f.bin", handler);
		// Waiting for the partial file shows the download is under way before cancelling.
		awaitFile(f);
		// During a download the latest dialog is an AlertDialog. Its negative button cancels, and
		// idling the looper runs the click.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse(dialog.isShowing());
		assertFalse(f.exists());
	}
}
