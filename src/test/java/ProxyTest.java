/*
 * Tests a line-relaying proxy with a window by starting it in this JVM on a free port, finding the
 * window it opened, and driving real sockets through it. The start helper spots that window by
 * comparing the frame list before and after main. The find helper walks the component tree so pane
 * and click can reach text areas and buttons. The relay helper plays both the client and the
 * target server, so one call checks both directions. Tests that expect the proxy to exit either
 * run it in a child JVM or trap System.exit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JTextArea;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

public class ProxyTest {
    /**
     * Each test fails after ten seconds, so a blocked accept or readLine fails rather than hangs
     * the build.
     */
    @Rule public Timeout timeout = Timeout.seconds(10);

    private static Frame start(int port) {
        List<Frame> before = Arrays.asList(Frame.getFrames());
        Proxy.main(new String[] {"" + port});
        // Relies on main returning once the window is shown; the first frame not seen before is
        // taken as the proxy's.
        for (Frame f : Frame.getFrames()) if (!before.contains(f)) return f;
        throw new AssertionError("no window");
    }

    private static int freePort() throws Exception {
        // Port 0 lets the system choose; the socket closes on return, which frees that port for
        // the proxy to bind.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    private static <T> List<T> find(Container c, Class<T> type, List<T> found) {
        for (Component child : c.getComponents()) {
            // The two checks are independent, so a matching container is still searched inside,
            // depth first, and that order fixes which pane is index 0 and which is 1.
            if (type.isInstance(child)) found.add(type.cast(child));
            if (child instanceof Container) find((Container) child, type, found);
        }
        return found;
    }

    private static String pane(Frame f, int i) {
        return find(f, JTextArea.class, new ArrayList<>()).get(i).getText();
    }

    private static void click(Frame f, String text) {
        // If no button has this label, get throws NoSuchElementException and the test fails.
        find(f, AbstractButton.class, new ArrayList<>()).stream()
                .filter(b -> text.equals(b.getText())).findFirst().get().doClick();
    }

    /** A client asks the proxy for a page of the test's server, which answers two lines. */
    private static void relay(int proxyPort) throws Exception {
        try (ServerSocket server = new ServerSocket(0); Socket client = new Socket("localhost", proxyPort)) {
            String request = "GET http://localhost:" + server.getLocalPort() + "/x HTTP/1.0";
            new PrintWriter(client.getOutputStream(), true).println(request + "\nHost: h");
            try (Socket s = server.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                assertEquals(request + "Host: h", in.readLine() + in.readLine());
                // Closing s at the end of this block ends the server's stream, after which the
                // client sees end of input.
                s.getOutputStream().write("HTTP/1.0 200 OK\nhi\n".getBytes());
            }
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
            // The third readLine being null shows the proxy closed the client after relaying the
            // reply.
            assertEquals("HTTP/1.0 200 OK hi null", in.readLine() + " " + in.readLine() + " " + in.readLine());
        }
    }

    @Test
    public void relaysLinesBothWaysAndShowsThemInThePanes() throws Exception {
        int port = freePort();
        Frame f = start(port);
        relay(port);
        // A pattern is needed because the server port is random; the trailing newline shows each
        // relayed line is shown ending in a newline.
        assertTrue(pane(f, 0).matches("GET http://localhost:\\d+/x HTTP/1.0\nHost: h\n"));
        assertEquals("HTTP/1.0 200 OK\nhi\n", pane(f, 1));
    }

    @Test
    public void clearButtonsEmptyTheirOwnPane() throws Exception {
        int port = freePort();
        Frame f = start(port);
        relay(port);
        click(f, "Clear Client");
        assertEquals("", pane(f, 0));
        assertEquals("HTTP/1.0 200 OK\nhi\n", pane(f, 1));
        click(f, "Clear Server");
        assertEquals("", pane(f, 1));
    }

    @Test
    public void unreachableTargetIsPrintedAndTheNextClientIsRelayed() throws Exception {
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Standard output is captured so the proxy's printed messages can be checked, and it is
        // restored in finally.
        System.setOut(new PrintStream(printed, true));
        try {
            int port = freePort();
            start(port);
            // The first URL has no port before its path, so port 80 is expected; the second names
            // a port freed just now, with nothing listening.
            for (String url : new String[] {"localhost/a:b", "localhost:" + freePort() + "/x"}) {
                try (Socket client = new Socket("localhost", port)) {
                    new PrintWriter(client.getOutputStream(), true).println("GET http://" + url + " HTTP/1.0");
                    // null means the proxy closed this client without writing anything.
                    assertEquals(null, new BufferedReader(new InputStreamReader(client.getInputStream())).readLine());
                }
            }
            // A normal relay afterwards shows the proxy keeps serving after failed targets.
            relay(port);
        } finally {
            System.setOut(stdout);
        }
        assertTrue(printed.toString().contains("CONNECTING TO: localhost AT PORT: 80\n"));
        assertTrue(printed.toString().contains("I/O EXCEPTION"));
    }

    @Test
    public void takenPortIsPrintedAndEndsWithStatusOne() throws Exception {
        try (ServerSocket taken = new ServerSocket(0)) {
            // A separate JVM is used because the proxy exits, and the port held open by taken
            // makes its bind fail.
            Process child = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                    "target/classes", "Proxy", "" + taken.getLocalPort()).redirectErrorStream(true).start();
            // Reads until the child's merged output closes, which happens when it ends.
            String out = new String(child.getInputStream().readAllBytes());
            assertEquals(1, child.waitFor());
            assertTrue(out.contains("COULD NOT LISTEN ON PORT: " + taken.getLocalPort()));
        }
    }

    @Test
    public void closingTheWindowEndsWithStatusOne() throws Exception {
        Frame f = start(freePort());
        int[] status = {-1};
        // Allowing every permission but trapping exit records the status and throws, so the test
        // JVM keeps running.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission perm) {}
            @Override public void checkExit(int s) {
                status[0] = s;
                throw new SecurityException("exit " + s);
            }
        });
        try {
            // The exit may happen on another thread, so the loop below polls until a status is
            // recorded.
            f.dispatchEvent(new WindowEvent(f, WindowEvent.WINDOW_CLOSING));
            while (status[0] == -1) Thread.sleep(50);
        } finally {
            System.setSecurityManager(null);
        }
        assertEquals(1, status[0]);
        // The window must be disposed as well as the exit being requested.
        assertTrue(!f.isDisplayable());
    }
}
