/*
 * Checks that a connection whose service sets its stop flag is given back to the pool. The server
 * allows a single connection, and one client reads the byte the service writes. The test then
 * polls the server's profile text until it reports zero clients.
 */
package cn.torronix.epcms.remedy.server;

import static org.junit.Assert.*;

import cn.torronix.epcms.remedy.RunningService;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

/** The connection pool: a connection stopped by its flag is freed, so the server does not fill up. */
public class RemedyServerTest {

	@Test
	public void stoppedConnectionIsFreed() throws Exception {
		// Binds port 0 to get a free port, then closes the socket so the server can bind that
		// port.
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		RemedyServer server = new RemedyServer();
		// With a single slot, a connection that is never freed stays counted.
		server.setMaxConnection(1);
		server.addService(new Service() {
			public boolean service(RemedyServer.Connection connection) throws Exception {
				connection.getOut().write('1');
				connection.getOut().flush();
				connection.setStop(true);
				return true;
			}

			public String getName() {
				return "stop";
			}
		}, port);
		try (Socket s = new Socket("localhost", port)) {
			// The timeout keeps the read from hanging if the service never writes.
			s.setSoTimeout(20000);
			assertEquals('1', s.getInputStream().read());
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		RunningService.await(() -> {
			// The buffer is cleared before each check so earlier profile output can't satisfy the
			// test.
			bytes.reset();
			server.profile(new PrintStream(bytes, true, "UTF-8"));
			return bytes.toString("UTF-8").startsWith("当前客户数0,");
		});
		server.removeService(port);
	}
}
