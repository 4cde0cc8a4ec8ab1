// Stand-in for the DDS208 board: a plain replacement for the device, so that the ladder
// environment's UDP jobs (Program Board, Board Manager, testRemoteHost) can run on this machine.
// It is not the board's firmware: it keeps the flash in memory and runs no ladder.
// Run: java stubs/Board.java [port]   (4150 by default, listening on all addresses)

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

public class Board
{
	static final int FLASH_SIZE=0x30000;
	static final int LADDER_HEADER=0x10000;

	static byte[] flash=new byte[FLASH_SIZE];
	static String ladder="stopped";
	static byte[] mac={2,0,0,0,0,1};
	static byte[] ip={127,0,0,1};
	static byte[] netmask={(byte)255,0,0,0};
	static byte[] gateway={0,0,0,0};
	static int port;

	public static void main(String[] args) throws Exception
	{
		port=args.length>0 ? Integer.parseInt(args[0]) : 4150;
		Arrays.fill(flash,(byte)0xFF);
		DatagramSocket socket=new DatagramSocket(port);
		System.out.println("board stand-in listening on UDP port "+port);
		byte[] buffer=new byte[300];
		while (true)
		{
			DatagramPacket request=new DatagramPacket(buffer,buffer.length);
			socket.receive(request);
			byte[] answer=answer(Arrays.copyOf(buffer,request.getLength()));
			if (answer!=null)
				socket.send(new DatagramPacket(answer,answer.length,request.getSocketAddress()));
		}
	}

	/** The answer to one request: 0x97 with its data, 0x99 when refused, null for none. */
	static byte[] answer(byte[] p)
	{
		int n=p.length-4;
		if (n<0 || p[0]!=2 || (p[1]&255)!=n || p[p.length-1]!=checksum(p,p.length-1))
			return print("bad packet",refused());
		int code=p[2];
		int address= n>=4 ? ((p[3]&255)<<24)|((p[4]&255)<<16)|((p[5]&255)<<8)|(p[6]&255) : 0;
		switch (code)
		{
		case 1: // read memory
			int length=n==5 ? p[7]&255 : -1;
			if (length<0 || address<0 || address+length>FLASH_SIZE)
				return print("read refused",refused());
			print(String.format("read %d bytes at %06X",length,address),null);
			return done(Arrays.copyOfRange(flash,address,address+length));
		case 2: // erase the 64 KiB sector
			if (n!=4 || address<0 || address>=FLASH_SIZE)
				return print("erase refused",refused());
			Arrays.fill(flash,address&~0xFFFF,(address&~0xFFFF)+0x10000,(byte)0xFF);
			return print(String.format("erased sector %06X",address&~0xFFFF),done());
		case 3: // write: flash bits only go from 1 to 0
			if (n<4 || address<0 || address+n-4>FLASH_SIZE)
				return print("write refused",refused());
			for (int i=0; i<n-4; i++)
				flash[address+i]&=p[7+i];
			return print(String.format("wrote %d bytes at %06X",n-4,address),done());
		case 4: // start ladder
			int checkSum=((flash[LADDER_HEADER]&255)<<8)|(flash[LADDER_HEADER+1]&255);
			int codeLength=((flash[LADDER_HEADER+2]&255)<<8)|(flash[LADDER_HEADER+3]&255);
			int sum=0;
			for (int i=0; i<codeLength; i++)
				sum+=flash[LADDER_HEADER+4+i]&255;
			if (n!=0 || (sum&0xFFFF)!=checkSum)
			{
				ladder="error";
				return print("start refused: the header does not match the code",refused());
			}
			ladder="running";
			print("ladder running, code:",null);
			for (int i=0; i<codeLength; i++)
				System.out.print((i%16==0 ? String.format("%06X:",LADDER_HEADER+4+i) : "")
						+String.format(" %02X",flash[LADDER_HEADER+4+i])+(i%16==15 || i==codeLength-1 ? "\n" : ""));
			return done();
		case 5: // stop ladder
			ladder="stopped";
			return print("ladder stopped",done());
		case 6: // discover
			print("discover",null);
			return done(mac,ip,netmask,gateway,new byte[] {(byte)(port>>8),(byte)port});
		case 7: // set network, only for this board's MAC
			if (n!=20 || !Arrays.equals(mac,Arrays.copyOfRange(p,3,9)))
				return print("set network for another board",null);
			ip=Arrays.copyOfRange(p,9,13);
			netmask=Arrays.copyOfRange(p,13,17);
			gateway=Arrays.copyOfRange(p,17,21);
			port=((p[21]&255)<<8)|(p[22]&255);
			return print("new settings: IP "+text(ip)+" netmask "+text(netmask)+" gateway "+text(gateway)+" port "+port,done());
		default:
			return print("unknown code "+code,refused());
		}
	}

	static byte[] print(String line, byte[] answer)
	{
		System.out.println(line+" (ladder "+ladder+")");
		return answer;
	}

	static String text(byte[] address)
	{
		try
		{
			return InetAddress.getByAddress(address).getHostAddress();
		}
		catch (Exception e)
		{
			return "?";
		}
	}

	static byte checksum(byte[] p, int length)
	{
		int sum=0;
		for (int i=0; i<length; i++)
			sum+=p[i];
		return (byte)sum;
	}

	static byte[] refused()
	{
		return new byte[] {2,0,(byte)0x99,(byte)0x9B};
	}

	static byte[] done(byte[]... parts)
	{
		byte[] data=new byte[0];
		for (byte[] part : parts)
		{
			data=Arrays.copyOf(data,data.length+part.length);
			System.arraycopy(part,0,data,data.length-part.length,part.length);
		}
		byte[] p=new byte[data.length+4];
		p[0]=2;
		p[1]=(byte)data.length;
		p[2]=(byte)0x97;
		System.arraycopy(data,0,p,3,data.length);
		p[p.length-1]=checksum(p,p.length-1);
		return p;
	}
}
