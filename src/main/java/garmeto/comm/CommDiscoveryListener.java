package garmeto.comm;

import java.net.InetAddress;

/**
 * Receives the results of CommUDP.sendDiscoveryCommand, on the discovery thread.
 */
public interface CommDiscoveryListener
{
	/** Called for each answer that CommProtocol.isCommPacket accepts. */
	void boardFound(InetAddress address, byte[] answer);

	/** Called once, when no more answers arrived within the timeout. */
	void discoveryEnded();
}
