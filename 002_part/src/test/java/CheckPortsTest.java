/*
 * Starts CheckPorts from target/classes in a separate JVM with the given port arguments and checks
 * its exit code, standard output and standard error. Busy ports are held open by ServerSockets for
 * the length of a test, and free ones come from freePort.
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;

import junit.framework.TestCase;

/**
 * Runs CheckPorts as a child process, since it calls System.exit.
 */
public class CheckPortsTest extends TestCase {

	/** Exit code, standard output and standard error of one run. */
	private int _exitCode;
	private String _out;
	private String _err;

	private void run (String[] args) throws Exception {
		// Four fixed words come before the arguments: the java binary of the running JVM, -cp, the
		// class path and the main class.
		String[] command = new String[args.length + 4];
		command[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		command[1] = "-cp";
		// Relative to the working directory, where the compiled classes lie.
		command[2] = "target/classes";
		command[3] = "CheckPorts";
		System.arraycopy(args, 0, command, 4, args.length);
		Process process = new ProcessBuilder(command).start();
		// Standard output is read to its end before standard error, and only then is the exit code
		// awaited.
		_out = read(process.getInputStream());
		_err = read(process.getErrorStream());
		_exitCode = process.waitFor();
	}

	private static String read (InputStream in) throws Exception {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] bytes = new byte[1024];
		// Reads until the end of the stream, where read returns -1.
		for (int n; (n = in.read(bytes)) > 0; ) {
			buffer.write(bytes, 0, n);
		}
		return buffer.toString();
	}

	private static int freePort () throws Exception {
		// Port 0 lets the system pick an unused port; closing the socket frees it again for
		// CheckPorts.
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		return port;
	}

	public void testFreePortsPrintNothingAndExitZero () throws Exception {
		run(new String[] {"" + freePort(), "" + freePort()});
		assertEquals(0, _exitCode);
		assertEquals("", _out);
		assertEquals("", _err);
	}

	public void testBusyPortsAreNamedOnStderrAndExitOne () throws Exception {
		ServerSocket busy = new ServerSocket(0);
		ServerSocket busy2 = new ServerSocket(0);
		try {
			int free = freePort();
			run(new String[] {"" + free, "" + busy.getLocalPort()});
			assertEquals(1, _exitCode);
			// One busy port gives the singular message.
			assertEquals("The port " + busy.getLocalPort() + " is already in use.", _err.trim());

			run(new String[] {"" + busy.getLocalPort(), "" + free, "" + busy2.getLocalPort()});
			assertEquals(1, _exitCode);
			// Several busy ports are listed in argument order in the plural message.
			assertEquals("The ports [" + busy.getLocalPort() + ", " + busy2.getLocalPort() + "] are already in use.", _err.trim());
		}
		finally {
			busy.close();
			busy2.close();
		}
	}

	public void testNoPortIsAnError () throws Exception {
		run(new String[0]);
		assertEquals(1, _exitCode);
		assertTrue(_err.indexOf("need at least 1 port") >= 0);
	}

	public void testHelpPrintsUsage () throws Exception {
		// -h prints the usage and exits 0, even with another argument after it.
		run(new String[] {"-h", "x"});
		assertEquals(0, _exitCode);
		assertTrue(_out.startsWith("CheckPorts:\nSynopsis: CheckPorts port_0 ... port_n"));
	}
}
