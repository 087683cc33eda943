/*
 * Tests each feature of the flashDebug window by starting it through its main method. Each test
 * runs main on a daemon thread with a free port, waits on the Swing event thread until a new
 * visible window shows its header text, then works it through buttons, typed text and client
 * sockets. It then checks the text area, the search markers and the side panel. Tests share the
 * window w and its port, which start() sets and close() disposes after each test. Saving the frame
 * state on exit is tested in child JVMs that run this class's main in a temporary directory.
 */
package obtaVel;

import static org.junit.Assert.*;

import java.awt.Frame;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

/**
 * One test per feature of the window, each through flashDebug.main as a user starts it.
 */
public class flashDebugTest {

	/**
	 * Line the window appends when a client disconnects; send counts these lines to tell that a
	 * session has finished.
	 */
	static final String ENDED = "---- Debug Session Ended ----\n";
	flashDebug w;
	int port;

	@After
	public void close() {
		// w stays null in a test that never starts a window here, as the child-JVM test does.
		if (w != null) w.dispose();
	}

	// ====== helpers =====

	/** Runs main on a daemon thread and returns its window once the server listens. */
	static flashDebug start(String... args) throws Exception {
		// Frames that existed before the call are excluded, so a window left by an earlier test is
		// not returned; a new window counts only once it is visible and its text begins with "--
		// FLASH".
		List<Frame> before = Arrays.asList(Frame.getFrames());
		Thread t = new Thread(() -> flashDebug.main(args));
		t.setDaemon(true);
		t.start();
		// The one-element array lets the lambda hand the window out, since a captured local must
		// be effectively final.
		flashDebug[] made = new flashDebug[1];
		await(() -> {
			for (Frame f : Frame.getFrames())
				if (f instanceof flashDebug && !before.contains(f) && f.isVisible() && ((flashDebug) f).textarea.getText().startsWith("-- FLASH"))
					made[0] = (flashDebug) f;
			return made[0] != null;
		});
		return made[0];
	}

	void start() throws Exception {
		// Port 0 asks the system for a free port; the socket is closed at once so main can bind
		// the same number.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		w = start(String.valueOf(port));
	}

	/** Checks the condition on the event thread, where the window changes, for up to 10 seconds. */
	static void await(BooleanSupplier condition) throws Exception {
		boolean[] met = new boolean[1];
		// 200 rounds of 50 ms give the 10-second limit, and each check runs on the event thread so
		// Swing state is read between updates.
		for (int i = 0; i < 200 && !met[0]; i++) {
			Thread.sleep(50);
			edt(() -> met[0] = condition.getAsBoolean());
		}
		assertTrue(met[0]);
	}

	static void edt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	/** One client session: sends the text, closes and waits for the session-end line. */
	void send(String text) throws Exception {
		// A limit of -1 keeps trailing empty parts, so a log ending in ENDED counts: one finished
		// session gives 2 parts, and waiting for the count to grow means this connection's close
		// was handled.
		int sessions = w.textarea.getText().split(ENDED, -1).length;
		try (Socket s = new Socket("localhost", port)) {
			s.getOutputStream().write(text.getBytes());
		}
		await(() -> w.textarea.getText().split(ENDED, -1).length > sessions);
	}

	void find(String log, String search) throws Exception {
		edt(() -> {
			w.textarea.setText(log);
			w.searchBox.setText(search);
			// All three steps run in one event-thread task, so no incoming line can change the
			// text between setting it and searching.
			w.btnFind.doClick();
		});
	}

	marker marker(int k) {
		return w.markers.elementAt(k);
	}

	int expectedY(marker m) throws Exception {
		return (int) ((float) w.textarea.getLineOfOffset(m.getEndIndex()) / w.textarea.getLineCount() * w.panelSearch.getHeight());
	}

	// ====== features =====

	@Test
	public void startWithDefaultPortAndNoSettings() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// System.out is swapped only while main starts, so its printout is captured, and finally
		// restores it even if start fails.
		System.setOut(new PrintStream(printed, true));
		try {
			// An argument that is not a number is expected to leave the server on port 3456.
			w = start("not a number");
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString().contains("IOException error: settings"));
		assertTrue(printed.toString().contains("Debug Server waiting for client on port 3456"));
		assertNotNull(w.getIconImage());
		assertEquals(650, w.scrollpane.getPreferredSize().width);
		assertEquals(220, w.scrollpane.getPreferredSize().height);
		assertEquals("-- FLASH DEBUGGER --\n", w.textarea.getText());
	}

	@Test
	public void receiveLinesFromOneClientAfterAnother() throws Exception {
		start();
		// The NUL byte separates two lines in one message; the expected text shows "first" and
		// "second" with no NUL, and each send waits for its end line, so the sessions appear in
		// order.
		send("first\n\0second\n");
		send("third\n");
		assertEquals("-- FLASH DEBUGGER --\n"
				+ "---- New Debug session started ----\nfirst\nsecond\n" + ENDED
				+ "---- New Debug session started ----\nthird\n" + ENDED, w.textarea.getText());
	}

	@Test
	public void scrollToggleStopsAndResumesFollowingTheLog() throws Exception {
		start();
		edt(w.btnToggleScroll::doClick);
		assertEquals("scroll Off", w.btnToggleScroll.getText());
		// flagToggle is static, so its value is shared by every window in this JVM.
		assertEquals(1, flashDebug.flagToggle);
		send("stays\n");
		assertEquals(0, w.textarea.getCaretPosition());

		edt(w.btnToggleScroll::doClick);
		assertEquals("scroll On", w.btnToggleScroll.getText());
		send("follows\n");
		assertEquals(w.textarea.getText().lastIndexOf(ENDED), w.textarea.getCaretPosition());

		// a line that arrives while the event thread works, as a search does, changes nothing under it
		String[] seen = new String[2];
		// The block holds the event thread for 500 ms while a client sends a line; equal snapshots
		// mean the append waits for the event thread instead of changing the text under it, and
		// the await below then sees it arrive.
		edt(() -> {
			w.textarea.select(0, 5);
			seen[0] = w.textarea.getText() + "0,5";
			try (Socket s = new Socket("localhost", port)) {
				s.getOutputStream().write("during\n".getBytes());
				Thread.sleep(500);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			seen[1] = w.textarea.getText() + w.textarea.getSelectionStart() + "," + w.textarea.getSelectionEnd();
		});
		assertEquals(seen[0], seen[1]);
		await(() -> w.textarea.getText().endsWith("during\n" + ENDED));
	}

	@Test
	public void findPlacesOneMarkerPerMatchAndSelectsTheFirst() throws Exception {
		start();
		// "one two\n" and "three\n" take 14 characters, and "four " adds 5, so the second "two"
		// starts at 19.
		find("one two\nthree\nfour two\nfive\n", "two");
		assertEquals(2, w.markers.size());
		assertEquals(2, w.panelSearch.getComponentCount());
		assertEquals(4, marker(0).getStartIndex());
		assertEquals(19, marker(1).getStartIndex());
		for (int k = 0; k < 2; k++) assertEquals(expectedY(marker(k)), marker(k).getY());
		assertTrue(marker(1).getY() > marker(0).getY());
		assertEquals("two", w.textarea.getSelectedText());
		assertEquals(4, w.textarea.getSelectionStart());
	}

	@Test
	public void findRules() throws Exception {
		start();
		// matches do not overlap
		find("aaa\n", "aa");
		assertEquals(1, w.markers.size());
		// an empty box only removes the old markers
		find("aaa\n", "");
		assertEquals(0, w.markers.size());
		assertEquals(0, w.panelSearch.getComponentCount());
	}

	@Test
	public void findNextWalksThroughMatchesThenStartsAgain() throws Exception {
		start();
		// Matches start at 0, 3 and 6; find selects 0, two clicks reach 3 and 6, the third finds
		// nothing further and leaves the caret at 0, and the fourth selects 0 again.
		find("x1 x2\nx3\n", "x");
		edt(w.btnFindNext::doClick);
		assertEquals(3, w.textarea.getSelectionStart());
		edt(w.btnFindNext::doClick);
		assertEquals(6, w.textarea.getSelectionStart());
		edt(w.btnFindNext::doClick);
		assertEquals(0, w.textarea.getCaretPosition());
		edt(w.btnFindNext::doClick);
		assertEquals(0, w.textarea.getSelectionStart());
		assertEquals("x", w.textarea.getSelectedText());
	}

	@Test
	public void markerSelectsItsMatchAndShowsItsToolTip() throws Exception {
		start();
		find("a\nb hit\nc\nhit\nhit d\n", "hit");
		marker m = marker(1);
		edt(() -> {
			m.dispatchEvent(new MouseEvent(m, MouseEvent.MOUSE_PRESSED, 0, 0, 2, 2, 1, false));
			m.dispatchEvent(new MouseEvent(m, MouseEvent.MOUSE_ENTERED, 0, 0, 2, 2, 0, false));
		});
		assertEquals(1, marker.mIterator);
		assertEquals(10, w.textarea.getSelectionStart());
		assertEquals(13, w.textarea.getSelectionEnd());
		assertEquals("<html><p>Line Number: 3</p><p># : 2</p></html>", m.getToolTipText());
	}

	@Test
	public void resizeKeepsTheColumnAndMovesTheMarkers() throws Exception {
		start();
		find("a\nb\nc\nd\ne\nf\nhit\nh\n", "hit");
		int y = marker(0).getY();
		int height = w.panelSearch.getHeight();
		edt(() -> w.setSize(w.getWidth() + 100, w.getHeight() + 300));
		// Layout applies the resize later, so the test waits; the emptiness check comes before
		// marker(0) so elementAt is not called on an empty list.
		await(() -> w.panelSearch.getHeight() > height && !w.markers.isEmpty() && marker(0).getY() > y);
		assertEquals(10, w.panelSearch.getWidth());
		assertEquals(1, w.markers.size());
		assertEquals(expectedY(marker(0)), marker(0).getY());
	}

	@Test
	public void clearLogEmptiesTheLog() throws Exception {
		start();
		edt(w.btnClear::doClick);
		assertEquals("", w.textarea.getText());
	}

	@Test
	public void writeToFileOverwritesTheLogFile() throws Exception {
		start();
		// The path is relative, so the file lies in the working directory; older, longer text
		// proves the write replaces the whole file.
		File log = new File("DebugSessionLog.txt");
		Files.writeString(log.toPath(), "an older and longer log\n");
		edt(() -> {
			w.textarea.setText("line 1\nline 2\n");
			w.btnWrite.doClick();
		});
		assertEquals("line 1\nline 2\n", Files.readString(log.toPath()));
	}

	@Test
	public void exitSavesTheFrameStateThatTheNextStartReads() throws Exception {
		// The first child exits by the button from a fresh directory; a shown size "700,400" would
		// give settings "700;400;30;40".
		Path dir = Files.createTempDirectory("flashDebug");
		String size = child(dir, "button").split(";")[1];
		String settings = Files.readString(dir.resolve("settings"));
		assertEquals(size.replace(',', ';') + ";30;40", settings);
		// the frame keeps its size from one start to the next
		assertEquals("30,40;" + size, child(dir, "close"));
		assertEquals(settings, Files.readString(dir.resolve("settings")));
	}

	/** Runs main in a child JVM in dir; returns what the window showed, after it exited with 0. */
	static String child(Path dir, String how) throws Exception {
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), flashDebugTest.class.getName(), how)
				.directory(dir.toFile()).redirectErrorStream(true).redirectOutput(dir.resolve("out").toFile()).start();
		// After up to 60 s the child is killed if still running; ended is tested first, since
		// exitValue throws for a live process, and the whole output is the assertion message.
		boolean ended = p.waitFor(60, TimeUnit.SECONDS);
		p.destroyForcibly();
		String out = Files.readString(dir.resolve("out"));
		assertTrue(out, ended && p.exitValue() == 0);
		return out.lines().filter(l -> l.startsWith("shown ")).findFirst().orElse("").substring(6);
	}

	/** Child JVM: prints where the window stands and how large it is, moves it and exits. */
	public static void main(String[] args) throws Exception {
		// start waits for the window, so the printed position and size are those it opened with.
		flashDebug f = start("0");
		System.out.println("shown " + f.getX() + "," + f.getY() + ";" + f.getWidth() + "," + f.getHeight());
		edt(() -> {
			// The location is set before exiting so the saved state holds 30,40; args[0] picks the
			// button or the window-closing path.
			f.setLocation(30, 40);
			if (args[0].equals("button")) f.btnExit.doClick();
			else f.dispatchEvent(new WindowEvent(f, WindowEvent.WINDOW_CLOSING));
		});
	}
}
