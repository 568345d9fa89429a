package com.example.scopefacebook;

import static org.junit.Assert.assertTrue;

import host.Host;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.robolectric.util.ReflectionHelpers;

/**
 * Another phone running SCOPE, played through plain sockets that speak the app's protocol. Both phones are
 * on this machine: the app listens on port 8888 on every address, so the peer listens on another port of
 * its own address, and the app's sends are pointed at that port.
 */
class Peer implements AutoCloseable {
	static final String APP_MAC = "02:00:00:00:00:01", APP_ADDRESS = "127.0.0.1";
	static final String MAC = "02:00:00:00:00:02", ADDRESS = "127.0.0.2";
	static final int PORT = 8890;

	private final ServerSocket server;
	private final BlockingQueue<ArrayList<DataItem>> inbox = new LinkedBlockingQueue<ArrayList<DataItem>>();

	@SuppressWarnings("unchecked")
	Peer(ServerService app) throws IOException {
		assertTrue(Host.idleUntil(() -> app.serverSocket != null));
		ReflectionHelpers.setField(app, "port", PORT);
		server = new ServerSocket(PORT, 50, InetAddress.getByName(ADDRESS));
		new Thread(() -> {
			try {
				while (true) {
					try (Socket client = server.accept()) {
						inbox.add((ArrayList<DataItem>) new ObjectInputStream(client.getInputStream()).readObject());
					}
				}
			} catch (IOException | ClassNotFoundException closed) {
				// the test is over
			}
		}).start();
	}

	/** Sends from the peer's address to the app's port 8888, and waits until the app has handled it and hung up. */
	void send(Serializable items) throws IOException {
		try (Socket socket = connect()) {
			socket.setSoTimeout(10000);
			ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
			out.writeObject(items);
			out.flush();
			socket.getInputStream().read();
		}
	}

	/** Connects to the app and hangs up before sending anything. */
	void hangUp() throws IOException {
		connect().close();
	}

	private Socket connect() throws IOException {
		Socket socket = new Socket();
		socket.bind(new InetSocketAddress(ADDRESS, 0));
		socket.connect(new InetSocketAddress(APP_ADDRESS, 8888));
		return socket;
	}

	static ArrayList<DataItem> items(DataItem... items) {
		ArrayList<DataItem> list = new ArrayList<DataItem>();
		for (DataItem item : items) {
			list.add(item);
		}
		return list;
	}

	/** The next list the app sent to the peer. */
	ArrayList<DataItem> receive() {
		assertTrue(Host.idleUntil(() -> !inbox.isEmpty()));
		return inbox.poll();
	}

	/** The app forms a group as its owner; the peer joins it as a client and gets the owner's address map. */
	ArrayList<DataItem> joinAppAsOwner() throws Exception {
		Host.announceDevice(APP_MAC);
		Host.connectionChanged(APP_MAC, true, APP_ADDRESS);
		send(items(new DataItem(MAC)));
		return receive();
	}

	@Override
	public void close() throws IOException {
		server.close();
	}
}
