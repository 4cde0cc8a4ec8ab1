package garmeto.domogui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Test;

import garmeto.comm.CommUDP;
import garmeto.comm.Responder;
import jldr.Gui;
import jldr.LadderEnvironmentFrame;

public class DomoIPManagerPanelTest
{
	/**
	 * Answer data in the order valueChanged reads it: MAC, IP, netmask, gateway, and port 0x1036,
	 * which is 4150.
	 */
	private static final int[] SETTINGS={2,0,0,0,0,1, 127,0,0,1, 255,0,0,0, 0,0,0,0, 0x10,0x36};

	@After
	public void close() throws Exception
	{
		Gui.closeAll();
	}

	private static AbstractButton button(DomoIPManagerPanel panel, String text)
	{
		return Gui.find(panel,AbstractButton.class,b -> b.getText().equals(text));
	}

	/** The status label stands beside the Set button. */
	private static String status(DomoIPManagerPanel panel)
	{
		// Only the status label and the Set button share that parent; the parameter labels sit
		// inside BoardParametersPanel, so they have a different parent.
		return Gui.find(panel,JLabel.class,l -> l.getParent()==button(panel,"Set").getParent()).getText();
	}

	@Test
	public void discoverListsTheBoardsAndSetSendsNewSettings() throws Exception
	{
		LadderEnvironmentFrame frame=Gui.start();
		Gui.onEdt(() -> { Gui.find(frame.getJMenuBar(),JMenuItem.class,i -> i.getText().equals("Board Manager")).doClick(); return null; });
		DomoIPManagerPanel panel=Gui.waitFor(() -> Gui.find(DomoIPManagerPanel.class,p -> true));
		JTextField broadcast=Gui.find(panel,JTextField.class,f -> f.getText().equals("255.255.255.255"));
		AbstractButton discover=button(panel,"Discover");
		@SuppressWarnings("unchecked")
		JList<String> boards=Gui.find(panel,JList.class,l -> true);
		Gui.onEdt(() -> { broadcast.setText("127.0.0.1"); discover.doClick(); return null; });
		// With no Responder bound yet, discovery ends on the timeout with an empty list.
		Gui.waitFor(() -> status(panel).equals("0 board(s) found"));

		try (Responder board=new Responder(CommUDP.PORT_COMM,
				request -> request[2]==6 ? Responder.packet(0x97,SETTINGS) : request[2]==7 ? Responder.packet(0x97) : null))
		{
			Gui.onEdt(() -> { discover.doClick(); return null; });
			Gui.waitFor(() -> status(panel).equals("1 board(s) found"));
			assertEquals("02:00:00:00:00:01   IP 127.0.0.1   netmask 255.0.0.0   gateway 0.0.0.0   port 4150",
					boards.getModel().getElementAt(0));

			Gui.onEdt(() -> {
				boards.setSelectedIndex(0);
				// The netmask field is found by the text that selecting the row put there.
				Gui.find(panel,JTextField.class,f -> f.getText().equals("255.0.0.0")).setText("255.255.255.0");
				// Set sends its command and gets the result within the click itself, unlike
				// Discover, whose rows arrive later through invokeLater.
				button(panel,"Set").doClick();
				return null; });
			assertEquals("The board took the new settings",status(panel));
			// Index 0 holds the discover request, so index 1 is the set-network packet.
			byte[] set=board.received.get(1);
			int[] expected=SETTINGS.clone();
			expected[11]=255;
			expected[12]=255;
			assertArrayEquals(Responder.packet(7,expected),set);
			assertEquals(2,board.received.size());
		}
		// The row is still selected, but the Responder is closed, so no answer arrives.
		Gui.onEdt(() -> { button(panel,"Set").doClick(); return null; });
		assertEquals("The board did not take the new settings",status(panel));
	}
}
