/*
 * STAND-IN, not part of the app: the Bluetooth scale (a paired device named "SD1000..."), which
 * this machine lacks. It speaks the scale's serial protocol as MixDetaActivity writes and reads
 * it, over the two streams of a socket (in the tests, those of Robolectric's BluetoothSocket
 * shadow): "P00" is answered with ACK (0x06), or NAK (0x15) when it refuses; "O1" starts the
 * readings, which it reports ready with "S05"; "O0" stops them. Each reading is "T00" and the
 * weight in columns 4 to 12; "A00" with the weight ends a colour. The weight is what a caller
 * pours onto it.
 */
package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ScaleStub {
	private OutputStream toApp;
	private final boolean refuse;
	private final List<String> received = new CopyOnWriteArrayList<>();
	private boolean reporting;
	private double weight;

	public ScaleStub(InputStream fromApp, OutputStream toApp, boolean refuse) {
		this.refuse = refuse;
		connect(fromApp, toApp);
	}

	/** Listens to what the app writes until the stream ends. A new connection keeps the scale's state. */
	public synchronized void connect(InputStream fromApp, OutputStream toApp) {
		this.toApp = toApp;
		Thread listener = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(fromApp, StandardCharsets.US_ASCII))) {
				for (String line = in.readLine(); line != null; line = in.readLine()) {
					command(line);
				}
			} catch (IOException e) {
				// the app closed its side
			}
		}, "scale stand-in");
		listener.setDaemon(true);
		listener.start();
	}

	/** Commands the app has sent, in order. */
	public List<String> received() {
		return received;
	}

	private synchronized void command(String line) throws IOException {
		received.add(line);
		switch (line) {
			case "P00":
				send(new byte[] {(byte) (refuse ? 0x15 : 0x06)});
				break;
			case "O1":
				reporting = true;
				send("S05\r\n".getBytes(StandardCharsets.US_ASCII));
				break;
			case "O0":
				reporting = false;
				break;
			default:
				break;
		}
	}

	/** Switching the scale off ends the connection from its side. */
	public synchronized void switchOff() throws IOException {
		toApp.close();
	}

	/** Adds paint to the cup and reports the new weight. */
	public synchronized void pour(double grams) throws IOException {
		weight += grams;
		report("T00");
	}

	/** The key that ends the current colour: reports the weight as final. */
	public synchronized void done() throws IOException {
		report("A00");
	}

	private void report(String kind) throws IOException {
		if (reporting) {
			send(String.format(Locale.US, "%s,%9.2f\r\n", kind, weight).getBytes(StandardCharsets.US_ASCII));
		}
	}

	private void send(byte[] bytes) throws IOException {
		toApp.write(bytes);
		toApp.flush();
	}
}
