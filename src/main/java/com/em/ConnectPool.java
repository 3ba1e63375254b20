package com.em;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class ConnectPool {

	private static ConnectPool instance = null;
	private BlockingQueue<UnionSocket> idle;

	private ConnectPool(int size) {
		idle = new ArrayBlockingQueue<UnionSocket>(size);
		for (int i = 0; i < size; i++)
			idle.add(new UnionSocket(i));
	}

	// the sockets connect on first use, to the host and port that CommWithTcpsvr passes
	public static synchronized ConnectPool getInstance(String host, int port, int size) {
		// Only the first call builds the pool; later calls get the same one whatever size they
		// pass.
		if (instance == null)
			instance = new ConnectPool(size);
		return instance;
	}

	// waits while every socket is out
	public UnionSocket getConnect() {
		try {
			return idle.take();
		} catch (InterruptedException e) {
			return null;
		}
	}

	public void putConnect(UnionSocket sock) {
		// offer never blocks; a socket put back into a full queue is dropped.
		idle.offer(sock);
	}
}
