/*
 * Lets the user broadcast a discover command, list each board that answers with its MAC and
 * network settings, and send edited settings to the selected board. Discovery callbacks arrive on
 * the discovery thread and are moved onto the Swing event thread before they touch any list. As a
 * result, answers, boardAddresses and boardsListModel always change together and stay
 * index-aligned with the JList rows. Selecting a row copies that answer's fields into the
 * parameters panel. Set reads the fields back, checks them, and reports the outcome of sendCommand
 * and isLastAnswerSuccess in the status label.
 */
package garmeto.domogui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import garmeto.comm.CommDiscoveryListener;
import garmeto.comm.CommProtocol;
import garmeto.comm.CommUDP;
import garmeto.misc.BoardParametersPanel;

/**
 * Board Manager: discovers the boards that answer on a broadcast address and sends new network
 * settings to the selected one.
 */
public class DomoIPManagerPanel extends JPanel implements ActionListener, ListSelectionListener, CommDiscoveryListener
{
	private static final long serialVersionUID = 2675086262830466914L;

	/**
	 * Used for both discovery and Set; setNetworkInterfaceAddress passes the chosen local address
	 * on to it.
	 */
	private CommUDP comm=new CommUDP();
	private JTextField broadcastTextField=new JTextField("255.255.255.255",15);
	private JButton discoverButton=new JButton("Discover");
	private JButton setButton=new JButton("Set");
	private JLabel statusLabel=new JLabel("Press Discover to find the boards");
	private DefaultListModel<String> boardsListModel=new DefaultListModel<String>();
	private JList<String> boardsList=new JList<String>(boardsListModel);
	/**
	 * All three flags are true, so MAC, netmask and gateway are shown as well as IP and port.
	 */
	private BoardParametersPanel boardParametersPanel=new BoardParametersPanel(true,true,true);
	// Discover answers and the addresses they came from, in list order.
	private ArrayList<byte[]> answers=new ArrayList<byte[]>();
	private ArrayList<InetAddress> boardAddresses=new ArrayList<InetAddress>();

	public DomoIPManagerPanel()
	{
		super(new BorderLayout());
		JPanel discoverPanel=new JPanel(new FlowLayout(FlowLayout.LEFT));
		discoverPanel.add(new JLabel("Broadcast address"));
		discoverPanel.add(broadcastTextField);
		discoverPanel.add(discoverButton);
		discoverButton.addActionListener(this);

		boardsList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		boardsList.addListSelectionListener(this);

		JPanel boardPanel=new JPanel(new BorderLayout());
		boardPanel.add(boardParametersPanel,BorderLayout.CENTER);
		boardPanel.add(setButton,BorderLayout.EAST);
		boardPanel.add(statusLabel,BorderLayout.SOUTH);
		setButton.addActionListener(this);

		add(discoverPanel,BorderLayout.NORTH);
		add(new JScrollPane(boardsList),BorderLayout.CENTER);
		add(boardPanel,BorderLayout.SOUTH);
	}

	public void setNetworkInterfaceAddress(InetAddress interfaceAddress)
	{
		comm.setNetworkInterfaceAddress(interfaceAddress);
	}

	/**
	 * Both buttons share this handler, and the broadcast field is parsed first, so a bad address
	 * stops Discover and Set alike; getByName also accepts a host name and may look it up.
	 */
	public void actionPerformed(ActionEvent e)
	{
		InetAddress broadcast;
		try
		{
			broadcast=InetAddress.getByName(broadcastTextField.getText().trim());
		}
		catch (UnknownHostException ex)
		{
			statusLabel.setText("Invalid broadcast address");
			return;
		}
		if (e.getSource()==discoverButton)
		{
			// Cleared together so that a row's index still picks its own answer and source
			// address.
			answers.clear();
			boardAddresses.clear();
			boardsListModel.clear();
			statusLabel.setText("Discovering...");
			// Rows arrive later through boardFound, and discoveryEnded replaces the Discovering
			// text with the count.
			comm.sendDiscoveryCommand(CommProtocol.discover(),broadcast,CommUDP.PORT_COMM,
					CommUDP.WAIT_COMMAND_TIMEOUT,this);
		}
		else if (e.getSource()==setButton)
		{
			int index=boardsList.getSelectedIndex();
			if (index<0)
			{
				statusLabel.setText("Select a board first");
				return;
			}
			// The MAC is not read from a field: it is the one setParameters stored when this row
			// was selected.
			InetAddress ip=boardParametersPanel.getBoardIP();
			InetAddress netmask=boardParametersPanel.getNetmask();
			InetAddress gateway=boardParametersPanel.getGateway();
			int port=boardParametersPanel.getBoardPort();
			// The port must fit the two bytes that setNetwork writes, and the -1 that getBoardPort
			// gives for non-numeric text is rejected here too.
			if (ip==null || netmask==null || gateway==null || port<0 || port>65535)
			{
				statusLabel.setText("Invalid board parameters");
				return;
			}
			// Every board gets the broadcast; only the one with the MAC takes it, and only its
			// answer is accepted.
			if (comm.sendCommand(CommProtocol.setNetwork(boardParametersPanel.getMAC(),ip,netmask,gateway,port),
					broadcast,CommUDP.PORT_COMM,CommUDP.WAIT_COMMAND_TIMEOUT,boardAddresses.get(index))
					&& comm.isLastAnswerSuccess())
				statusLabel.setText("The board took the new settings");
			else
				statusLabel.setText("The board did not take the new settings");
		}
	}

	/**
	 * An empty selection gives -1 and leaves the fields as they are.
	 */
	public void valueChanged(ListSelectionEvent e)
	{
		int index=boardsList.getSelectedIndex();
		if (index<0)
			return;
		byte[] answer=answers.get(index);
		// Only the MAC slice is copied into a new array, so the stored answer is never shared with
		// the panel.
		boardParametersPanel.setParameters(Arrays.copyOfRange(answer,3,9),address(answer,9),
				address(answer,13),address(answer,17),port(answer));
	}

	/** Answer data: MAC (6), IP (4), netmask (4), gateway (4), port (2), after the 3-byte head. */
	public void boardFound(final InetAddress address, final byte[] answer)
	{
		// Runs on the discovery thread; invokeLater moves the list updates to the event thread,
		// where valueChanged and actionPerformed also read them.
		SwingUtilities.invokeLater(new Runnable() {
			public void run()
			{
				answers.add(answer);
				boardAddresses.add(address);
				// %02X on a byte prints its unsigned value, so a MAC byte of -1 shows as FF.
				boardsListModel.addElement(String.format("%02X:%02X:%02X:%02X:%02X:%02X   IP %s   netmask %s   gateway %s   port %d",
						answer[3],answer[4],answer[5],answer[6],answer[7],answer[8],address(answer,9).getHostAddress(),
						address(answer,13).getHostAddress(),address(answer,17).getHostAddress(),port(answer)));
			}
		});
	}

	public void discoveryEnded()
	{
		SwingUtilities.invokeLater(new Runnable() {
			public void run()
			{
				// Both callbacks are queued by invokeLater from the same thread, and
				// discoveryEnded comes after the receive loop, so this runs after every boardFound
				// update and the count includes each answer.
				statusLabel.setText(answers.size()+" board(s) found");
			}
		});
	}

	private static InetAddress address(byte[] answer, int index)
	{
		try
		{
			// A 4-byte slice is always a legal IPv4 length, so getByAddress does not throw here.
			return InetAddress.getByAddress(Arrays.copyOfRange(answer,index,index+4));
		}
		catch (UnknownHostException e)
		{
			return null;
		}
	}

	private static int port(byte[] answer)
	{
		// The &255 masks keep each byte unsigned, so 0x10,0x36 gives 0x1036, which is 4150.
		return ((answer[21]&255)<<8)|(answer[22]&255);
	}
}
