/*
 * Drives the main frame end to end through Gui, from the test thread. Before each test the program
 * is started with the loopback interface chosen, and the editor area and status field are located;
 * after each test every frame is disposed. Tests press menu items and buttons, answer option panes
 * and file choosers, then check the editor text, labels, status message and files written in the
 * temporary folder. Items that open a modal dialog are pressed with Gui.click so the test thread
 * stays free to answer it; the others are pressed directly on the Swing thread so their result can
 * be asserted at once.
 */
package jldr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import garmeto.comm.CommProtocol;
import garmeto.comm.Responder;
import garmeto.misc.AboutFrame;

public class LadderEnvironmentFrameTest
{
	@Rule
	public TemporaryFolder folder=new TemporaryFolder();

	private LadderEnvironmentFrame frame;
	private JTextArea area;
	private JTextField message;

	@Before
	public void start() throws Exception
	{
		// Set before Gui.start, so the program sees the temporary folder as the home directory
		// from its first use.
		System.setProperty("user.home",folder.getRoot().getPath());
		frame=Gui.start();
		area=Gui.find(frame,JTextArea.class,a -> true);
		// The status message is taken as the first text field in the frame that cannot be edited.
		message=Gui.find(frame,JTextField.class,f -> !f.isEditable());
	}

	@After
	public void close() throws Exception
	{
		Gui.closeAll();
	}

	private JMenuItem item(String text)
	{
		// Gui.find descends into menus through getMenuComponents, so items nested under any menu
		// of the bar are found.
		return Gui.find(frame.getJMenuBar(),JMenuItem.class,i -> i.getText().equals(text));
	}

	private <T extends AbstractButton> T button(java.awt.Component parent, Class<T> type, String text)
	{
		return Gui.find(parent,type,b -> b.getText().equals(text));
	}

	private String label(String prefix)
	{
		return Gui.find(frame,JLabel.class,l -> l.getText().startsWith(prefix)).getText();
	}

	private void setText(String text) throws Exception
	{
		// Runs on the Swing thread and leaves the caret at the end of the new text.
		Gui.onEdt(() -> { area.setText(text); area.setCaretPosition(text.length()); return null; });
	}

	private File file(String name, String text) throws Exception
	{
		File file=new File(folder.getRoot(),name);
		Files.write(file.toPath(),text.getBytes(StandardCharsets.US_ASCII));
		return file;
	}

	private String read(String name) throws Exception
	{
		return new String(Files.readAllBytes(new File(folder.getRoot(),name).toPath()),StandardCharsets.US_ASCII);
	}

	private void waitForMessage(String text) throws Exception
	{
		// Waits up to about 10 seconds (500 polls of 20 ms) for the exact message, then fails.
		Gui.waitFor(() -> message.getText().equals(text));
	}

	private void load(File file, String result) throws Exception
	{
		// Pressed later on the Swing thread so the file chooser it opens can be answered from
		// here.
		Gui.click(item("Load Ladder Source"));
		Gui.choose(file);
		waitForMessage(result);
	}

	private Object interfaceAddress() throws Exception
	{
		// Read by reflection because the chosen interface address is a private field of the frame.
		Field field=LadderEnvironmentFrame.class.getDeclaredField("interfaceAddress");
		field.setAccessible(true);
		return field.get(frame);
	}

	@Test
	public void startsWithTheChosenInterfaceAndFourMenus() throws Exception
	{
		assertEquals(InetAddress.getByName("127.0.0.1"),interfaceAddress());
		assertEquals(4,frame.getJMenuBar().getMenuCount());
		for (String menu : new String[] {"File","Edit","Communication","Help"})
			assertTrue(menu,Gui.find(frame.getJMenuBar(),javax.swing.JMenu.class,m -> m.getText().equals(menu))!=null);
	}

	@Test
	public void caretLabelsFollowAndEditsAfterLoadMarkTheSourceModified() throws Exception
	{
		setText("LD X0.0\nOUT Y0.0\n");
		// "LD X0.0\n" is 8 characters, so offset 11 is on the second line at column 3; the labels
		// count both from 0.
		Gui.onEdt(() -> { area.setCaretPosition(11); return null; });
		assertEquals("position: 11",label("position"));
		assertEquals("line: 1",label("line"));
		assertEquals("column: 3",label("column"));

		load(file("a.lad","LD X0.0\nOUT Y0.0\n"),"Done");
		// The edit after loading must make Program Board ask a question; answer fails on timeout
		// if no option pane appears.
		Gui.onEdt(() -> { area.insert("; edited\n",0); return null; });
		Gui.click(item("Program Board"));
		Gui.answer(JOptionPane.NO_OPTION);
	}

	@Test
	public void loadReadsNamesAndCompiles() throws Exception
	{
		// CRLF line ends in the file come into the editor as plain '\n', and the A20 name is the
		// source name with the A20 extension.
		load(file("plant.lad","LD X0.0\r\nOUT Y0.3\r\n"),"Done");
		assertEquals("source: plant.lad - A20: plant.A20",label("source"));
		assertEquals("LD X0.0\nOUT Y0.3\n",area.getText());

		load(folder.getRoot(),folder.getRoot().getPath()+" is not a valid file");
	}

	@Test
	public void saveCompilesAsksForANameAndWritesSourceAndA20() throws Exception
	{
		setText("LD X0.0\nFOO\nOUT Y0.0\n");
		// Compilation fails before any name is asked for, so no dialog opens and the item is
		// pressed directly; "FOO\n" starts at offset 8 and is selected up to 12.
		Gui.onEdt(() -> { item("Save & Compile A20").doClick(); return null; });
		assertEquals("Syntax Error at 8",message.getText());
		assertEquals(8,area.getSelectionStart());
		assertEquals(12,area.getSelectionEnd());

		setText("LD X0.0\nOUT Y0.0\n");
		Gui.click(item("Save & Compile A20"));
		Gui.choose(new File(folder.getRoot(),"plant.lad"));
		Gui.waitFor(() -> new File(folder.getRoot(),"plant.A20").exists());
		// The saved source gets CRLF line ends even though the editor holds '\n'.
		assertEquals("LD X0.0\r\nOUT Y0.0\r\n",read("plant.lad"));
		assertEquals("010004: 01 FF C3 40 00 09 FF C3 42 00\r\n",read("plant.A20"));
	}

	@Test
	public void saveAsAlwaysAsksForTheName() throws Exception
	{
		// The loaded source already has a name, yet Save As must still open the chooser and then
		// show the new names.
		load(file("a.lad","LD X0.0\nOUT Y0.0\n"),"Done");
		Gui.click(item("Save As & Compile A20"));
		Gui.choose(new File(folder.getRoot(),"b.lad"));
		Gui.waitFor(() -> new File(folder.getRoot(),"b.A20").exists());
		assertEquals("LD X0.0\r\nOUT Y0.0\r\n",read("b.lad"));
		assertEquals("source: b.lad - A20: b.A20",label("source"));
	}

	/**
	 * Turns System.exit into an exception so an exit item can be tested without ending the JVM
	 * running the tests.
	 */
	@SuppressWarnings("removal")
	static class NoExit extends SecurityManager
	{
		/**
		 * -1 means no exit was attempted; volatile because the program sets it on its own thread
		 * while the test thread polls it.
		 */
		volatile int status=-1;

		/**
		 * Allows every other permission, so installing this manager blocks nothing else.
		 */
		public void checkPermission(Permission permission)
		{
		}

		public void checkExit(int status)
		{
			this.status=status;
			throw new SecurityException("exit "+status);
		}
	}

	@SuppressWarnings("removal")
	@Test
	public void exitAsksToSaveAModifiedSource() throws Exception
	{
		NoExit noExit=new NoExit();
		System.setSecurityManager(noExit);
		try
		{
			setText("FOO\n");
			Gui.click(item("Exit"));
			// Yes asks to save, but the source has a syntax error, so saving stops at the compile
			// and no exit happens.
			Gui.answer(JOptionPane.YES_OPTION);
			waitForMessage("Syntax Error at 0");
			assertEquals(-1,noExit.status);

			setText("LD X0.0\nOUT Y0.0\n");
			Gui.click(item("Exit"));
			Gui.answer(JOptionPane.YES_OPTION);
			Gui.choose(new File(folder.getRoot(),"last.lad"));
			Gui.waitFor(() -> noExit.status==0);
			assertEquals("010004: 01 FF C3 40 00 09 FF C3 42 00\r\n",read("last.A20"));

			noExit.status=-1;
			setText("FOO\n");
			Gui.click(item("Exit"));
			// No exits without saving, even with a faulty source.
			Gui.answer(JOptionPane.NO_OPTION);
			Gui.waitFor(() -> noExit.status==0);
		}
		finally
		{
			// Removed in finally so later tests and the test runner are not held by it.
			System.setSecurityManager(null);
		}
	}

	@Test
	public void findAndReplace() throws Exception
	{
		setText("LD X0.0\nAND X0.1\nOUT Y0.0\n");
		Gui.onEdt(() -> { item("Find/Replace Text").doClick(); return null; });
		FindReplaceFrame findReplace=Gui.waitFor(() -> Gui.find(FindReplaceFrame.class,f -> true));
		JTextField findField=Gui.find(findReplace,JTextField.class,f -> true);
		JTextField replaceField=Gui.find(findReplace,JTextField.class,f -> f!=findField);
		Gui.onEdt(() -> {
			findField.setText("X0");
			replaceField.setText("IR1");
			button(findReplace,AbstractButton.class,"Find").doClick();
			// The first "X0" in "LD X0.0" is at offset 3.
			assertEquals(3,area.getSelectionStart());
			button(findReplace,AbstractButton.class,"Replace").doClick();
			return null; });
		assertEquals("LD IR1.0\nAND X0.1\nOUT Y0.0\n",area.getText());

		Gui.click(button(findReplace,AbstractButton.class,"Replace All"));
		// Replace All shows two option panes, answered No then OK; only the X0 left in the second
		// line changes, since the third line has none.
		Gui.answer(JOptionPane.NO_OPTION);
		Gui.answer(JOptionPane.OK_OPTION);
		assertEquals("LD IR1.0\nAND IR1.1\nOUT Y0.0\n",Gui.onEdt(area::getText));

		Gui.onEdt(() -> {
			findField.setText("");
			// With empty search text, Find must leave the text unchanged.
			button(findReplace,AbstractButton.class,"Find").doClick();
			assertEquals("LD IR1.0\nAND IR1.1\nOUT Y0.0\n",area.getText());
			findReplace.setVisible(false);
			area.setCaretPosition(10);
			findReplace.setVisible(true);
			findField.setText("IR1");
			button(findReplace,JCheckBox.class,"Search from current position").setSelected(true);
			button(findReplace,AbstractButton.class,"Find").doClick();
			// "LD IR1.0\n" is 9 characters, so from caret 10 the next "IR1" is at 13, past the
			// first one at 3.
			assertEquals(13,area.getSelectionStart());
			findReplace.setVisible(false);
			area.setCaretPosition(10);
			findReplace.setVisible(true);
			findField.setText("IR1");
			replaceField.setText("IR12");
			return null; });
		// The replacement holds the search text: each occurrence is replaced once, wrapping included.
		Gui.click(button(findReplace,AbstractButton.class,"Replace All"));
		Gui.answer(JOptionPane.YES_OPTION);
		Gui.answer(JOptionPane.OK_OPTION);
		assertEquals("LD IR12.0\nAND IR12.1\nOUT Y0.0\n",Gui.onEdt(area::getText));
	}

	@Test
	public void embedInsertsDataRowsAndCompiles() throws Exception
	{
		setText("ORG DM0\n");
		File binary=new File(folder.getRoot(),"data.bin");
		// Bytes are paired high byte first into words: 0x1234 is 4660, 0x0000 is 0, and the odd
		// 0xAB gets a zero low byte, giving 43776; the row is filled with zeros up to eight words.
		Files.write(binary.toPath(),new byte[] {0x12,0x34,0,0,(byte)0xAB});
		Gui.click(item("Embed binary data in source code"));
		Gui.choose(binary);
		waitForMessage("Done");
		assertEquals("ORG DM0\nDW 4660, 0, 43776, 0, 0, 0, 0, 0, \n",area.getText());
	}

	@Test
	public void chooseInterfaceKeepsTheOldOneOnCancel() throws Exception
	{
		Gui.click(item("Choose Network Interface"));
		JOptionPane chooser=Gui.waitFor(() -> Gui.find(JOptionPane.class,p -> true));
		// Cancelling the chooser must keep the loopback address picked at startup.
		Gui.onEdt(() -> { chooser.setValue(JOptionPane.CANCEL_OPTION); return null; });
		assertEquals(InetAddress.getByName("127.0.0.1"),interfaceAddress());

		Gui.click(item("Choose Network Interface"));
		JOptionPane again=Gui.waitFor(() -> Gui.find(JOptionPane.class,p -> true));
		Object[] entries=again.getSelectionValues();
		String last=entries[entries.length-1].toString();
		Gui.onEdt(() -> { again.setInputValue(last); again.setValue(JOptionPane.OK_OPTION); return null; });
		// Entries end with " - address", so the address is the text after the last space.
		Gui.waitFor(() -> InetAddress.getByName(last.substring(last.lastIndexOf(' ')+1)).equals(interfaceAddress()));
	}

	@Test
	public void programBoardSendsTheCodeInChunks() throws Exception
	{
		// A source holding only a comment gives no code, so no programming window opens and the
		// message shows at once.
		load(file("empty.lad","; nothing yet\n"),"Done");
		Gui.onEdt(() -> { item("Program Board").doClick(); return null; });
		assertEquals("No code to program",message.getText());

		StringBuilder source=new StringBuilder();
		for (int i=0; i<30; i++)
			source.append("LD X0.0\n");
		load(file("long.lad",source.toString()),"Done");
		// Thirty LD X0.0 give 150 code bytes after a 4-byte header: the first two bytes are their
		// sum, 30 × (1+255+195+64+0) = 15450 = 0x3C5A, and bytes 2-3 are the length 150.
		byte[] buffer=new byte[154];
		buffer[0]=0x3C;
		buffer[1]=0x5A;
		buffer[3]=(byte)150;
		for (int i=4; i<154; i+=5)
			System.arraycopy(new byte[] {1,(byte)0xFF,(byte)0xC3,0x40,0},0,buffer,i,5);
		// The responder answers every request with a 0x97 packet and keeps each request in
		// received for the checks below.
		try (Responder board=new Responder(0,request -> Responder.packet(0x97)))
		{
			Gui.onEdt(() -> { item("Program Board").doClick(); return null; });
			ProgramFrame program=Gui.waitFor(() -> Gui.find(ProgramFrame.class,f -> true));
			Gui.onEdt(() -> {
				// The empty field takes the board address and the field showing 4150 takes the
				// responder's own port.
				Gui.find(program,JTextField.class,f -> f.getText().isEmpty()).setText("127.0.0.1");
				Gui.find(program,JTextField.class,f -> f.getText().equals("4150")).setText(Integer.toString(board.port()));
				button(program,AbstractButton.class,"ok").doClick();
				return null; });
			assertTrue(Gui.find(program,JLabel.class,l -> l.getText().equals("Done!"))!=null);
			// 154 bytes take two 128-byte writes: buffer 0-127 at 0x10000 and 128-255 at 0x10080,
			// between a stop and a start.
			byte[][] expected={CommProtocol.stopLadder(),CommProtocol.eraseFlash(0x10000),CommProtocol.eraseFlash(0x20000),
					CommProtocol.writeFlash(0x10000,buffer,0,128),CommProtocol.writeFlash(0x10080,buffer,128,128),
					CommProtocol.startLadder()};
			assertEquals(expected.length,board.received.size());
			for (int i=0; i<expected.length; i++)
				assertArrayEquals("packet "+i,expected[i],board.received.get(i));
			byte[] last=board.received.get(4);
			// The second write holds only 26 real bytes (154-128); its payload starts at packet
			// index 7 and the rest must be 0xFF.
			for (int i=26; i<128; i++)
				assertEquals("padding",(byte)0xFF,last[7+i]);
			// With the responder closed, the next attempt must fail at its first step, stopping
			// the ladder.
			board.close();
			Gui.onEdt(() -> { button(program,AbstractButton.class,"ok").doClick(); return null; });
			assertTrue(Gui.find(program,JLabel.class,l -> l.getText().equals("Error stopping ladder!"))!=null);
		}
	}

	@Test
	public void helpShowsTheLadderLanguage() throws Exception
	{
		Gui.click(item("Ladder Language"));
		HelpFrame help=Gui.waitFor(() -> Gui.find(HelpFrame.class,f -> true));
		// Retried until the help text containing ORG DMn is shown.
		String text=Gui.waitFor(() -> Gui.find(help,JTextArea.class,a -> a.getText().contains("ORG DMn")).getText());
		assertTrue(text.contains("TIM  TCn, #k"));
	}

	@Test
	public void aboutShowsTheVersions() throws Exception
	{
		Gui.click(item("About..."));
		AboutFrame about=Gui.waitFor(() -> Gui.find(AboutFrame.class,f -> true));
		assertEquals("About Ladder Environment",about.getTitle());
		assertTrue(Gui.find(about,JTextArea.class,a -> a.getText().contains("2.4.2 del 30-01-2012"))!=null);
	}
}
