package garmeto.comm;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

/** A UDP peer on 127.0.0.1 for the tests: records each request and sends the answer given for it. */
public class Responder extends Thread implements AutoCloseable
{
	public final List<byte[]> received=Collections.synchronizedList(new ArrayList<byte[]>());
	private final DatagramSocket socket;
	private final Function<byte[],byte[]> answer;

	public Responder(int port, Function<byte[],byte[]> answer) throws IOException
	{
		socket=new DatagramSocket(new InetSocketAddress("127.0.0.1",port));
		this.answer=answer;
		setDaemon(true);
		start();
	}

	public void run()
	{
		byte[] buffer=new byte[300];
		try
		{
			while (true)
			{
				DatagramPacket request=new DatagramPacket(buffer,buffer.length);
				socket.receive(request);
				byte[] bytes=Arrays.copyOf(buffer,request.getLength());
				received.add(bytes);
				byte[] reply=answer.apply(bytes);
				if (reply!=null)
					socket.send(new DatagramPacket(reply,reply.length,request.getSocketAddress()));
			}
		}
		catch (IOException e)
		{
		}
	}

	public int port()
	{
		return socket.getLocalPort();
	}

	/** Waits for the receiving thread to end, since only then is the port free again. */
	public void close() throws InterruptedException
	{
		socket.close();
		join(5000);
	}

	/** A board's answer: 0x02, length, code, data, checksum. */
	public static byte[] packet(int code, int... data)
	{
		byte[] packet=new byte[data.length+4];
		packet[0]=2;
		packet[1]=(byte)data.length;
		packet[2]=(byte)code;
		for (int i=0; i<data.length; i++)
			packet[3+i]=(byte)data[i];
		for (int i=0; i<packet.length-1; i++)
			packet[packet.length-1]+=packet[i];
		return packet;
	}
}
