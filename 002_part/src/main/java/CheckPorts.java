import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

/**
 * Checks if a list of ports are available.
 */
public class CheckPorts {
	
	/**
	 * Not available ports (if any) are printed to stderr and exit 1 is reported.
	 * If all ports are available, nothing is printed and exit 0 is reported.
	 *
	 * @param args list of ports to check
	 * @throws IOException 
	 */
	public static void main (String args[]) throws IOException {
		List usedPorts = new ArrayList();
		ServerSocket server = null;
		Integer port;

		if (args.length < 1) {
			System.err.println("CheckPorts: need at least 1 port as argument");
			System.exit(1);
		}
		else {
			if ("-h".equals(args[0])) {
				// The remaining arguments are ignored and the exit status is 0.
				usage();
			}
			else {
				for (int i=0; i<args.length; i++) {
					// A non-numeric argument throws NumberFormatException here, which is not
					// caught.
					port = new Integer(args[i]);
					try {
						// Ports outside 0-65535 throw IllegalArgumentException, not IOException;
						// port 0 always binds an ephemeral port.
						server = new ServerSocket(port.intValue());
						server.close();
					}
					catch (IOException ioEx) {
						// Any bind failure, including lacking permission, counts as in use.
						usedPorts.add(port);
					}
				}
			}
		}

		if (usedPorts.size() > 0) {
			if (usedPorts.size() == 1) {
				System.err.println("The port " + usedPorts.get(0) + " is already in use.");
			}
			else {
				System.err.println("The ports " + usedPorts + " are already in use.");
			}

			System.exit(1);
		}
		else {
			System.exit(0);
		}
	}

	/**
	 * Prints out information about CheckPorts.
	 */
	private static void usage () {
		System.out.println("CheckPorts:\nSynopsis: CheckPorts port_0 ... port_n\nTests whether a server socket can be created on the given ports.");
  	}
}
