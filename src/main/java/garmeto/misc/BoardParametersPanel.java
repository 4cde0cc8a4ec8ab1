/*
 * Lays the fields out as label and field pairs and converts their text to addresses and a port on
 * request. MAC is read-only here and only setParameters sets it, so getMAC returns null until that
 * has been called.
 */
package garmeto.misc;

import java.awt.GridLayout;
import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import garmeto.comm.CommUDP;

/**
 * Labelled fields for a board's network parameters: always board IP and port, then MAC (shown,
 * not edited), netmask and gateway as the constructor's flags say.
 */
public class BoardParametersPanel extends JPanel
{
	private static final long serialVersionUID = -3315848224930806112L;

	private JTextField ipTextField=new JTextField(15);
	private JTextField portTextField=new JTextField(Integer.toString(CommUDP.PORT_COMM),6);
	private JTextField macTextField=new JTextField(17);
	private JTextField netmaskTextField=new JTextField(15);
	private JTextField gatewayTextField=new JTextField(15);
	private byte[] mac;

	public BoardParametersPanel(boolean showMAC, boolean showNetmask, boolean showGateway)
	{
		// Any number of rows in two columns, so each addField call makes one row, in the order the
		// calls run.
		super(new GridLayout(0,2,5,5));
		addField("Board IP",ipTextField);
		addField("Port",portTextField);
		macTextField.setEditable(false);
		if (showMAC)
			addField("MAC",macTextField);
		if (showNetmask)
			addField("Netmask",netmaskTextField);
		if (showGateway)
			addField("Gateway",gatewayTextField);
	}

	private void addField(String label, JTextField field)
	{
		add(new JLabel(label,JLabel.RIGHT));
		add(field);
	}

	/** Null for empty text or text that is no address. */
	private static InetAddress toAddress(JTextField field)
	{
		// The empty case is checked first because getByName with empty text returns a loopback
		// address rather than failing; non-empty text may also be a host name that gets looked up.
		String text=field.getText().trim();
		try
		{
			return text.isEmpty() ? null : InetAddress.getByName(text);
		}
		catch (UnknownHostException e)
		{
			return null;
		}
	}

	public InetAddress getBoardIP()
	{
		return toAddress(ipTextField);
	}

	/** -1 for text that is no number. */
	public int getBoardPort()
	{
		try
		{
			// No range check here: a number such as 70000 is returned as is, and
			// DomoIPManagerPanel rejects anything outside 0 to 65535.
			return Integer.parseInt(portTextField.getText().trim());
		}
		catch (NumberFormatException e)
		{
			return -1;
		}
	}

	public byte[] getMAC()
	{
		return mac;
	}

	public InetAddress getNetmask()
	{
		return toAddress(netmaskTextField);
	}

	public InetAddress getGateway()
	{
		return toAddress(gatewayTextField);
	}

	public void setParameters(byte[] mac, InetAddress ip, InetAddress netmask, InetAddress gateway, int port)
	{
		// ip, netmask and gateway must not be null, since getHostAddress is called on each of
		// them.
		this.mac=mac;
		StringBuilder macText=new StringBuilder();
		for (int i=0; i<mac.length; i++)
			macText.append(String.format(i==0 ? "%02X" : ":%02X",mac[i]));
		macTextField.setText(macText.toString());
		ipTextField.setText(ip.getHostAddress());
		netmaskTextField.setText(netmask.getHostAddress());
		gatewayTextField.setText(gateway.getHostAddress());
		portTextField.setText(Integer.toString(port));
	}
}
