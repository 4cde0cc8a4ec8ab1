/*
 * Sends one UDP datagram and waits for a single reply, keeping that reply in a reusable buffer
 * that the getters and status checks read afterwards. Each sendCommand call opens its own socket,
 * bound to the optional local interface address, sends the command, then receives until a datagram
 * comes from the expected host or the timeout expires, and closes the socket. A lastAnswerLength
 * of 0 marks "no answer", which makes both status checks return false. testRemoteHost builds on
 * sendCommand to probe a host, while sendDiscoveryCommand hands the work to a separate thread and
 * returns at once.
 */
package garmeto.comm;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public class CommUDP 
{
	public static final int PORT_COMM=4150; 

	public static final int WAIT_COMMAND_TIMEOUT=1000; // in ms

	/**
	 * Receive buffer reused by every sendCommand call; it holds 270 bytes, so a longer datagram is
	 * cut to fit.
	 */
	private byte[] lastAnswer;

	/**
	 * Count of valid bytes in lastAnswer; it is set to 0 after a timeout or socket error.
	 */
	private int lastAnswerLength;

	/**
	 * Local address that each new socket binds to; null lets the system choose it.
	 */
	private InetSocketAddress m_networkInterface=null;

	public CommUDP() 
	{
		lastAnswer = new byte[270];
		lastAnswerLength=0;
	}

	public int getLastAnswerLength()
	{
		return lastAnswerLength;
	}

	/**
	 * Copies only the valid bytes, e.g. a 12-byte answer gives a 12-byte array; after a failed
	 * send it gives an empty one.
	 */
	public byte[] getLastAnswer()
	{
		byte[] buffer = new byte[lastAnswerLength];
		for(int i=0; i<lastAnswerLength; i++)
			buffer[i] = lastAnswer[i];
		return buffer;
	}

	public boolean isLastAnswerSuccess()
	{
		// Compares the third byte of the answer with a fixed code; isLastAnswerError does the same
		// with another code, so with no answer both give false.
		if (lastAnswerLength>0 && lastAnswer[2]==-105)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public boolean isLastAnswerError()
	{
		if (lastAnswerLength>0 && lastAnswer[2]==-103)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * The socket is opened, used and closed within this call, so nothing stays bound between
	 * commands.
	 */
	public boolean sendCommand(byte[] commandOut,InetAddress remoteHost,
			int remotePort,int timeout)
	{
		DatagramSocket datagramSocket=null;

		try 
		{
			//create a socket for the connection
			datagramSocket = new DatagramSocket(m_networkInterface);
			//create the datagram packet for sending
			DatagramPacket commandPacket =  new DatagramPacket(commandOut,commandOut.length,
					remoteHost,remotePort);
			//wait for answer
			DatagramPacket answerPacket =  new DatagramPacket(lastAnswer,lastAnswer.length);
			//set the socket timeout
			datagramSocket.setSoTimeout(timeout); // in ms
			//send command
			datagramSocket.send(commandPacket);
			//receive response in packet
			do
			{
				// Datagrams from any other address are dropped and receive is called again; the
				// timeout starts over on each call.
				datagramSocket.receive(answerPacket);
			}
			while(!remoteHost.equals(answerPacket.getAddress()));
			// The packet was built on lastAnswer, so this keeps the same array; the length marks
			// how much of it is new.
			lastAnswer=answerPacket.getData();
			lastAnswerLength=answerPacket.getLength();
		} 
		catch (SocketTimeoutException ioe) 
		{
			// command timeout expired
			lastAnswerLength=0;
			datagramSocket.close();
			return false;
		}
		catch (IOException ioe) 
		{
			//unable to create the connection socket
			if (datagramSocket!=null) 
				datagramSocket.close();
			lastAnswerLength=0;
			return false;
		}
		datagramSocket.close();
		return true;
	}

	// variazione del metodo precedente accettando risposte solo da responseHost
	public boolean sendCommand(byte[] commandOut,InetAddress remoteHost,
			int remotePort,int timeout,InetAddress responseHost)
	{
		DatagramSocket datagramSocket=null;

		try 
		{
			//create a socket for the connection
			datagramSocket = new DatagramSocket(m_networkInterface);
			//create the datagram packet for sending
			DatagramPacket commandPacket =  new DatagramPacket(commandOut,commandOut.length,
					remoteHost,remotePort);
			//wait for answer
			DatagramPacket answerPacket =  new DatagramPacket(lastAnswer,lastAnswer.length);
			//set the socket timeout
			datagramSocket.setSoTimeout(timeout); // in ms
			//send command
			datagramSocket.send(commandPacket);
			//receive response in packet
			do
			{
				// Here the sender is matched against responseHost instead of remoteHost, so the
				// reply may come from a different address than the one the command went to.
				datagramSocket.receive(answerPacket);
			}
			while(!responseHost.equals(answerPacket.getAddress()));
			lastAnswer=answerPacket.getData();
			lastAnswerLength=answerPacket.getLength();
		} 
		catch (SocketTimeoutException ioe) 
		{
			// command timeout expired
			lastAnswerLength=0;
			datagramSocket.close();
			return false;
		}
		catch (IOException ioe) 
		{
			//unable to create the connection socket
			if (datagramSocket!=null) 
				datagramSocket.close();
			lastAnswerLength=0;
			return false;
		}
		datagramSocket.close();
		return true;
	}

	public boolean sendDiscoveryCommand(
            byte[] commandOut, InetAddress remoteHost, int remotePort, int timeout,
            CommDiscoveryListener listener)
	{
            // The thread receives the interface address as it is now, and true is returned right
            // after start, before any answer arrives.
            CommDiscoveryThread discoveryThread = new CommDiscoveryThread(
            commandOut,remoteHost,remotePort,timeout,listener,
            m_networkInterface);
            discoveryThread.start();
            return true;
	}

	/**
	 * Port 0 lets the system pick a free local port for each socket.
	 */
	public void setNetworkInterfaceAddress(InetAddress interfaceAddress)
	{
		if(interfaceAddress==null)
			m_networkInterface = null;
		else
			m_networkInterface = new InetSocketAddress(interfaceAddress,0);
	}

	public InetAddress getNetworkInterfaceAddress()
	{
		return m_networkInterface.getAddress();
	}

	public static boolean testRemoteHost(String remoteHostName, int remotePort, int timeout)
	{
		try
		{
			InetAddress remoteHost = InetAddress.getByName(remoteHostName);
			// A fresh CommUDP is used, so no interface address is set and no caller's answer
			// buffer is overwritten; a failed name lookup gives false, the same as no answer.
			CommUDP comm = new CommUDP();
			return testRemoteHost(comm,remoteHost,remotePort,timeout);
		}
		catch (UnknownHostException e)
		{
			return false;
		}
	}

	private static boolean testRemoteHost(CommUDP comm,
	        InetAddress remoteHost, int remotePort,int timeout)
	{
    	// The probe passes only if an answer arrives in time and CommProtocol.isCommPacket accepts
    	// it.
    	byte[] commandOut = CommProtocol.readMemory(0,1);
    	if(!comm.sendCommand(commandOut,remoteHost,remotePort,timeout))
    		return false;
        return CommProtocol.isCommPacket(comm.getLastAnswer());
	}

}
