package garmeto.comm;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;

/**
 * Sends one command, broadcast allowed, and hands every protocol answer to the listener until a
 * receive times out.
 */
public class CommDiscoveryThread extends Thread
{
	private byte[] commandOut;
	private InetAddress remoteHost;
	private int remotePort;
	private int timeout;
	private CommDiscoveryListener listener;
	private InetSocketAddress m_networkInterface;

	public CommDiscoveryThread(byte[] commandOut, InetAddress remoteHost, int remotePort,
			int timeout, CommDiscoveryListener listener, InetSocketAddress networkInterface)
	{
		this.commandOut=commandOut;
		this.remoteHost=remoteHost;
		this.remotePort=remotePort;
		this.timeout=timeout;
		this.listener=listener;
		m_networkInterface=networkInterface;
	}

	public void run()
	{
		// Bound like CommUDP.sendCommand: to the chosen local address, or to any when none is set.
		// A receive that times out ends the wait, like any other I/O error.
		try (DatagramSocket datagramSocket=new DatagramSocket(m_networkInterface))
		{
			datagramSocket.setBroadcast(true);
			datagramSocket.setSoTimeout(timeout);
			datagramSocket.send(new DatagramPacket(commandOut,commandOut.length,remoteHost,remotePort));
			byte[] buffer=new byte[270];
			while (true)
			{
				DatagramPacket answerPacket=new DatagramPacket(buffer,buffer.length);
				datagramSocket.receive(answerPacket);
				byte[] answer=Arrays.copyOf(buffer,answerPacket.getLength());
				if (CommProtocol.isCommPacket(answer))
					listener.boardFound(answerPacket.getAddress(),answer);
			}
		}
		catch (IOException e)
		{
		}
		listener.discoveryEnded();
	}
}
