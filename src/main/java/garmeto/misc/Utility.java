package garmeto.misc;

import java.awt.Component;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.JOptionPane;

public class Utility
{
	/** The result of pickNetworkInterface: address is null when cancelled or none was found. */
	public static class NetworkInterfaceChoice
	{
		public InetAddress address;
	}

	/**
	 * Lists each IPv4 address of each interface that is up, loopback included, as "name -
	 * address". With autoSelect and a single address it is taken without asking.
	 */
	public static NetworkInterfaceChoice pickNetworkInterface(Component parent, boolean autoSelect)
	{
		ArrayList<String> names=new ArrayList<String>();
		ArrayList<InetAddress> addresses=new ArrayList<InetAddress>();
		try
		{
			for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces()))
				if (networkInterface.isUp())
					for (InetAddress address : Collections.list(networkInterface.getInetAddresses()))
						if (address instanceof Inet4Address)
						{
							names.add(networkInterface.getName()+" - "+address.getHostAddress());
							addresses.add(address);
						}
		}
		catch (SocketException e)
		{
		}
		NetworkInterfaceChoice choice=new NetworkInterfaceChoice();
		if (addresses.isEmpty())
			return choice;
		if (autoSelect && addresses.size()==1)
		{
			choice.address=addresses.get(0);
			return choice;
		}
		Object chosen=JOptionPane.showInputDialog(parent,"Network interface to use:","Choose Network Interface",
				JOptionPane.QUESTION_MESSAGE,null,names.toArray(),names.get(0));
		if (chosen!=null)
			choice.address=addresses.get(names.indexOf(chosen));
		return choice;
	}

	public static InetAddress pickNetworkInterfaceAddress(Component parent, boolean autoSelect)
	{
		return pickNetworkInterface(parent,autoSelect).address;
	}
}
