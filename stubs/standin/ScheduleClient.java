/*
 * Stand-in for the management system that tells the service of a template's schedule change, a
 * host that can't be had here. It writes the template id and 1 (set) or 2 (delete) on an
 * ObjectOutputStream as ScheduleService reads them, then prints the answer: 0, or -1 and a message.
 * Usage: java standin.ScheduleClient HOST PORT TEMPLATEID 1|2
 */
package standin;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;

public class ScheduleClient {

	public static void main(String[] args) throws Exception {
		try (Socket socket = new Socket(args[0], Integer.parseInt(args[1]))) {
			ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
			out.writeInt(Integer.parseInt(args[2]));
			out.writeInt(Integer.parseInt(args[3]));
			out.flush();
			ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
			int code = in.readInt();
			System.out.println(code == 0 ? "0" : code + " " + in.readUTF());
		}
	}
}
