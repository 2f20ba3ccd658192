/*
 * Pairs a UDP worker with a stream worker and sends each packet through one of them by its
 * reliability: UNRELIABLE goes over UDP, and any other value goes through the stream worker. Both
 * workers are created in start, so sendData and the port getters need start to have run and close
 * not to have run.
 */
package com.dradavex.secondscreen.client.net;

import com.dradavex.secondscreen.client.device.Address;
import com.dradavex.secondscreen.client.io.Packet;
import com.dradavex.secondscreen.client.io.Reliability;
import com.dradavex.secondscreen.client.util.ExecutorUtils;

class StandardSocket {
	private final WorkerDelegate mWorkerDelegate;
	
	private UnreliableWorker unreliableWorker;
	private ReliableWorker reliableWorker;

	public StandardSocket(BMConnection connection, VersionFailureHandler handler) {
		mWorkerDelegate = new WorkerDelegateImpl(connection, handler);		
	}

	public void sendData(Packet packet, Address toAddress){		
		if (packet.getReliability() == Reliability.UNRELIABLE) {
			unreliableWorker.addPacket(toAddress, packet);
		} else {
			reliableWorker.addPacket(toAddress, packet);
		}
	}

	public void start() {
		unreliableWorker = new UnreliableWorker();
		ExecutorUtils.execute(unreliableWorker);
		
		reliableWorker = new ReliableWorker(mWorkerDelegate);
		ExecutorUtils.execute(reliableWorker);
	}

	int getUnreliablePort() {
		return unreliableWorker.getLocalPort();
	}

	int getReliablePort() {
		return reliableWorker.getLocalPort();
	}

	public void close() {
		if (unreliableWorker != null) {
			unreliableWorker.close();
			unreliableWorker = null;
		}

		if (reliableWorker != null) {
			reliableWorker.close();
			reliableWorker = null;
		}
	}

	public void disconnectFromAddress(Address disconnectingAddress) {
		// Copied to a local so that a concurrent close nulling the field cannot cause a null
		// dereference between the check and the call.
		ReliableWorker worker = reliableWorker;
		if (worker != null && disconnectingAddress != null) {
			worker.disconnectFromAddress(disconnectingAddress);
		}
	}
}
