/*
 * Tests the client's link to the registry. It covers the host list as hosts join, change their
 * player count and leave, a ping each minute, reconnecting after the registry drops the link,
 * waiting for Wi-Fi before any connection, and asking a listed host to connect. Host lists are
 * compared as name:players strings in hostLists, and the link going up and down is tracked in
 * registryStates.
 */
package com.dradavex.secondscreen.client;

import com.dradavex.secondscreen.client.io.PacketType;
import com.dradavex.secondscreen.stubs.GameHostStandIn;

import org.junit.Test;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The registry connection, its host list, and asking a host to connect.
 */
public class RegistryTest extends ClientTestBase {

	/**
	 * Only the newest list is compared, so the lists that came before it do not fail the wait.
	 */
	private void waitForHosts(List<String> hosts) {
		waitFor("hosts " + hosts, () -> !hostLists.isEmpty()
				&& hostLists.get(hostLists.size() - 1).equals(hosts));
	}

	@Test
	public void hostListArrivesAndFollowsHostsComingChangingAndGoing() throws Exception {
		final GameHostStandIn alpha = host("Alpha", 1);
		startWithWifi();
		// A host that has just registered shows 0 current players.
		waitForHosts(List.of("Alpha:0"));

		final GameHostStandIn beta = host("Beta", 2);
		waitForHosts(List.of("Alpha:0", "Beta:0"));
		beta.updatePlayers(3);
		waitForHosts(List.of("Alpha:0", "Beta:3"));
		alpha.leaveRegistry();
		waitForHosts(List.of("Beta:3"));

		// A single true shows that hosts coming, changing and going never dropped or remade the
		// registry link.
		assertEquals(List.of(true), registryStates);
		assertEquals(1, client.getHosts().size());
	}

	/** The process's open descriptors of a kind, as /proc names their targets. */
	private static long openFiles(String kind) throws IOException {
		// Lists /proc/self/fd, which exists only on Linux, and reads each entry's link target. A
		// descriptor that closes between listing and reading throws and is skipped.
		try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
			return fds.filter(fd -> {
				try {
					return Files.readSymbolicLink(fd).toString().startsWith(kind);
				} catch (IOException e) {
					return false;
				}
			}).count();
		}
	}

	@Test
	public void pingsEachMinuteAndReconnectsAfterALossClosingTheOldSelector() throws Exception {
		startWithWifi();
		// A minute of idle time brings the ping due.
		idleFor(60000);
		waitFor("a ping", () -> registry.received().stream()
				.anyMatch(packet -> packet.getPacketType() == PacketType.PING));

		// Counts epoll descriptors before the drop; NIO selectors on Linux each hold one, so the
		// count returning to this value shows the old selector was closed.
		final long selectors = openFiles("anon_inode:[eventpoll]");
		registry.dropConnections();
		waitFor("the loss", () -> registryStates.equals(List.of(true, false)));
		// 1.5 s of idle time lets the reconnection come due.
		idleFor(1500);
		waitFor("the reconnection", () -> registryStates.equals(List.of(true, false, true)));
		// the lost connection's selector is closed
		assertEquals(selectors, openFiles("anon_inode:[eventpoll]"));
	}

	@Test
	public void withoutWifiNoConnectionIsMadeUntilWifiComes() throws Exception {
		// Started without Wi-Fi. Both real and idle time pass, so any connection attempt would
		// show up in the checks below.
		client.start();
		idleFor(100);
		Thread.sleep(200);
		idleFor(100);
		assertTrue(registry.received().isEmpty());
		assertTrue(registryStates.isEmpty());

		startWithWifi();
		idleFor(1500);
		waitFor("the registry", () -> registryStates.equals(List.of(true)));
	}

	@Test
	public void aChosenHostIsAskedToConnectAndAHostThatHasGoneFails() throws Exception {
		final GameHostStandIn alpha = host("Alpha", 1);
		final GameHostStandIn beta = host("Beta", 2);
		startWithWifi();
		waitForHosts(List.of("Alpha:0", "Beta:0"));
		// Beta's info is taken while it is still listed, so it can be used after Beta has left.
		final HostInfo gone = listed("Beta");
		beta.leaveRegistry();
		waitForHosts(List.of("Alpha:0"));

		client.connectToHost(gone);
		// failedConnects holds the id of the host that could not be reached.
		waitFor("the failure", () -> failedConnects.equals(List.of(beta.getId())));
		client.connectToHost(listed("Alpha"));
		waitFor("the connection", () -> events.equals(List.of("connected Alpha")));
		// Connecting goes through one deviceConnectRequested call on the chosen host.
		assertEquals(1, alpha.calls("deviceConnectRequested").size());
	}
}
