/*
 * Stand-in for the Bluetooth radio between phones: starts BlueCove's emulated radio server
 * (com.intel.bluetooth.emu.EmuServer, bluecove-emu) with its RMI registry and service on
 * 127.0.0.1 only. Settings come from bluecove.emulator.properties on the class path (stubs/).
 * Usage: java -cp <stubs jar>:<microemu and bluecove jars> org.standin.RadioServer --port N
 */
package org.standin;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.server.RMISocketFactory;

import com.intel.bluetooth.emu.EmuServer;

public final class RadioServer {
	public static void main(String[] args) throws Exception {
		System.setProperty("java.rmi.server.hostname", "127.0.0.1");
		RMISocketFactory.setSocketFactory(new RMISocketFactory() {
			public ServerSocket createServerSocket(int port) throws IOException {
				return new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
			}

			public Socket createSocket(String host, int port) throws IOException {
				return new Socket(host, port);
			}
		});
		EmuServer.main(args);
	}
}
