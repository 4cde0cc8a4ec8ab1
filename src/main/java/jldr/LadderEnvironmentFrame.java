/*
 * Main window of a ladder-program editor: a text area holds the source, a status field shows
 * compile results, and actionPerformed routes menu actions to load, compile, save, embed binary
 * data and send code to a board. compile() runs LadderEngine over the text and selects the failing
 * line; saveFiles() then writes the text and the engine's A20 output. Every save path compiles
 * first, and asks for targets through chooseFiles() when none are set or Save As is chosen. The
 * m_sourceChanged flag decides whether exiting and programming ask to save. The last chosen
 * directory is kept in a properties file in the user's home directory and reused by each file
 * chooser, and one interface address is shared with the program frame and the board manager panel.
 */
package jldr;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.util.Properties;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultEditorKit;

import garmeto.domogui.DomoIPManagerPanel;
import garmeto.misc.AboutFrame;
import garmeto.misc.Utility;

public class LadderEnvironmentFrame extends JFrame implements ActionListener, WindowListener {

   private static final long serialVersionUID = -1280571694769268444L;

   /**
    * Name of the properties file read from and written to the user's home directory; the code here
    * reads and sets one key in it, the directory last used by a file chooser.
    */
   public static final String APPLICATION_PROPERTIES_FILENAME = ".jldr.cfg";

   private JTextArea m_programTextArea;
   private JTextField m_messageTextField;
   private JLabel caretRowLabel;
   private JLabel caretColumnLabel;
   private JLabel caretPositionLabel;
   private JLabel filesLabel;
   private ProgramFrame m_programFrame;
   private FindReplaceFrame findReplaceFrame;
   private JFrame boardIPManagerFrame;
   private DomoIPManagerPanel managerPanel;
   private JMenuItem loadSourceMenuItem;
   private JMenuItem m_saveMenuItem;
   private JMenuItem saveAsMenuItem;
   private JMenuItem m_programMenuItem;
   private JMenuItem ipManagerMenuItem;
   private JMenuItem exitMenuItem;
   private JMenuItem m_ladderHelpMenuItem;
   private JMenuItem aboutMenuItem;
   private JMenuItem chooseInterfaceMenuItem;
   private JMenuItem m_findReplaceMenuItem;
   private JMenuItem m_embedBinaryMenuItem;
	
   /**
    * Compiler whose error code, error position, A20 text and object code reflect the most recent
    * compile() call; saveFiles and the programming action read them without compiling again.
    */
   private LadderEngine compiler=null;
   /**
    * Source and A20 targets are set together by chooseFiles or a load, and stay null until then;
    * the save paths check both before asking for targets.
    */
   private File m_sourceFile;
   private File a20File;
   /**
    * Null when no directory was saved, in which case JFileChooser opens at the user's default
    * directory.
    */
   private File m_currentDirectory;
   private Properties m_applicationProperties=new Properties();
   private boolean m_sourceChanged;
   private DocumentListener m_sourceChangedListener;
   /**
    * Local address used for board communication; picked at startup, replaceable from the
    * Communication menu, and pushed to the program frame and the manager panel.
    */
   private InetAddress interfaceAddress;
	
   public LadderEnvironmentFrame() {
      super("Example Electronics - Ladder Environment");

      // caricamento proprietà dell'applicazione, se presenti
      String home = System.getProperty("user.home");
      // A missing or unreadable properties file is ignored, leaving m_currentDirectory null.
      if (home != null)
         try (FileInputStream in=new FileInputStream(new File(home, APPLICATION_PROPERTIES_FILENAME))) {
            m_applicationProperties.load(in);
            String current=m_applicationProperties.getProperty("dds208.ladder.currentdirectory");
            if (current != null)
               m_currentDirectory=new File(current);
         }
         catch (FileNotFoundException e1) {}
         catch (IOException e1) {}

      try {
         // Set before the components below are created so they take the platform look; any failure
         // keeps the default look.
         UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
      } catch (Exception e) {}
				
      Container cp = getContentPane();

      m_sourceFile=null;
      a20File=null;
      compiler=new LadderEngine();
      m_sourceChanged=false;
      
      filesLabel=new JLabel("source: unnamed - A20: unnamed");
      caretRowLabel=new JLabel("line: 0", JLabel.CENTER);
      caretColumnLabel=new JLabel("column: 0", JLabel.CENTER);
      caretPositionLabel=new JLabel("position: 0", JLabel.CENTER);

      m_programTextArea = new JTextArea(10, 60);
      m_programTextArea.setFont(new Font("Courier", Font.PLAIN, 14));
      m_programTextArea.addCaretListener(new CaretListener() {
         public void caretUpdate(CaretEvent e) {
        	int position=0;
        	int line=0;
        	int lineStartOffset=0;

        	position=m_programTextArea.getCaretPosition();
        	// If either lookup fails its value stays 0, so the labels are still updated.
        	try {
               line=m_programTextArea.getLineOfOffset(position);
        	} catch (BadLocationException e1) { }
        	try {
               lineStartOffset=m_programTextArea.getLineStartOffset(line);
        	} catch (BadLocationException e1) { }
        	
        	caretPositionLabel.setText("position: "+Integer.toString(position));
        	caretRowLabel.setText("line: "+Integer.toString(line));
        	caretColumnLabel.setText("column: "+Integer.toString(position-lineStartOffset));
         }
      });
      // Every edit, including programmatic inserts, marks the source modified. Only a successful
      // source write or a load clears the flag; a load moves the listener to the new document.
      m_sourceChangedListener=new DocumentListener() {
   	     public void insertUpdate(DocumentEvent e) { m_sourceChanged=true; }						
   	     public void removeUpdate(DocumentEvent e) { m_sourceChanged=true; }						
   	     public void changedUpdate(DocumentEvent e) { m_sourceChanged=true; }						
      };
      m_programTextArea.getDocument().addDocumentListener(m_sourceChangedListener);
      
      m_messageTextField=new JTextField();
      m_messageTextField.setFont(new Font("Courier", Font.PLAIN, 14));
      m_messageTextField.setEditable(false);
      
      JMenuBar menu=new JMenuBar();
      
      JMenu fileMenu = new JMenu("File");
      fileMenu.setMnemonic('F');
      loadSourceMenuItem=new JMenuItem("Load Ladder Source");
      loadSourceMenuItem.addActionListener(this);
      loadSourceMenuItem.setMnemonic('L');
      fileMenu.add(loadSourceMenuItem);
   	  fileMenu.addSeparator();
      saveAsMenuItem=new JMenuItem("Save As & Compile A20");
      saveAsMenuItem.addActionListener(this);
      saveAsMenuItem.setMnemonic('A');
      fileMenu.add(saveAsMenuItem);
      m_saveMenuItem=new JMenuItem("Save & Compile A20");
      m_saveMenuItem.addActionListener(this);
      m_saveMenuItem.setMnemonic('S');
      m_saveMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_DOWN_MASK));
      fileMenu.add(m_saveMenuItem);
   	  fileMenu.addSeparator();
      exitMenuItem=new JMenuItem("Exit");
      exitMenuItem.addActionListener(this);
      exitMenuItem.setMnemonic('E');
      fileMenu.add(exitMenuItem);
      menu.add(fileMenu);
   
      JMenu editMenu = new JMenu("Edit");
      editMenu.setMnemonic('E');
      m_findReplaceMenuItem=new JMenuItem("Find/Replace Text");
      m_findReplaceMenuItem.addActionListener(this);
      m_findReplaceMenuItem.setMnemonic('F');
      m_findReplaceMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F, InputEvent.CTRL_DOWN_MASK));
      editMenu.add(m_findReplaceMenuItem);
      m_embedBinaryMenuItem=new JMenuItem("Embed binary data in source code");
      m_embedBinaryMenuItem.addActionListener(this);
      m_embedBinaryMenuItem.setMnemonic('F');
      editMenu.add(m_embedBinaryMenuItem);
      menu.add(editMenu);

      JMenu communicationMenu = new JMenu("Communication");
      communicationMenu.setMnemonic('C');
      chooseInterfaceMenuItem=new JMenuItem("Choose Network Interface");
      chooseInterfaceMenuItem.addActionListener(this);
      chooseInterfaceMenuItem.setMnemonic('C');
      communicationMenu.add(chooseInterfaceMenuItem);
      ipManagerMenuItem=new JMenuItem("Board Manager");
	  ipManagerMenuItem.addActionListener(this);
	  ipManagerMenuItem.setMnemonic('M');
	  communicationMenu.add(ipManagerMenuItem);
	  m_programMenuItem=new JMenuItem("Program Board");
	  m_programMenuItem.addActionListener(this);
	  m_programMenuItem.setMnemonic('P');
      m_programMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P, InputEvent.CTRL_DOWN_MASK));
	  communicationMenu.add(m_programMenuItem);
      menu.add(communicationMenu);
      
      JMenu helpMenu = new JMenu("Help");
      helpMenu.setMnemonic('H');
      m_ladderHelpMenuItem=new JMenuItem("Ladder Language");
      m_ladderHelpMenuItem.addActionListener(this);
      m_ladderHelpMenuItem.setMnemonic('L');
      m_ladderHelpMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_H, InputEvent.CTRL_DOWN_MASK));
      helpMenu.add(m_ladderHelpMenuItem);
      aboutMenuItem=new JMenuItem("About...");
      aboutMenuItem.addActionListener(this);
      aboutMenuItem.setMnemonic('H');
      helpMenu.add(aboutMenuItem);
      menu.add(helpMenu);
      
      setJMenuBar(menu);
      
      cp.setLayout(new BorderLayout());
      
      JPanel editorPanel=new JPanel(new BorderLayout());
      JPanel positionPanel=new JPanel(new GridLayout(1, 3));
      positionPanel.add(caretPositionLabel);
      positionPanel.add(caretRowLabel);
      positionPanel.add(caretColumnLabel);
      editorPanel.add(filesLabel, BorderLayout.NORTH);
      editorPanel.add(new JScrollPane(m_programTextArea), BorderLayout.CENTER);
      editorPanel.add(positionPanel, BorderLayout.SOUTH);
      
      cp.add(editorPanel, BorderLayout.CENTER);
      cp.add(m_messageTextField, BorderLayout.SOUTH);
      
      addWindowListener(this);
      setSize(getPreferredSize());
      setExtendedState(Frame.MAXIMIZED_BOTH);
      setVisible(true);
      
      interfaceAddress=Utility.pickNetworkInterfaceAddress(this, true);
      
      // The manager panel is built once here with the startup address and later placed in the
      // Board Manager window.
      managerPanel=new DomoIPManagerPanel();
      managerPanel.setNetworkInterfaceAddress(interfaceAddress);
   }
   
   /**
    * Compiles the whole text, reports the outcome in the status field and returns true only for
    * error code 0. On an error the line holding the reported offset is selected and focused, so an
    * error at offset 25 where the second line spans offsets 20 to 31 selects 20 to 31. Callers use
    * a false result to skip writing files.
    */
   public boolean compile() {
      m_messageTextField.setText("Processing...");
	  compiler.compileSource(m_programTextArea.getText());
	  // Codes 1 to 7 map to fixed messages; any other non-zero code falls to the default message.
	  switch(compiler.getErrorCode()) {
	  case 0: m_messageTextField.setText("Done"); break;
	  case 1: m_messageTextField.setText("Element exceeding maximum size at "+compiler.getErrorPosition()); break;
	  case 2: m_messageTextField.setText("Too many elements at "+compiler.getErrorPosition()); break;
	  case 3: m_messageTextField.setText("Value out of range at "+compiler.getErrorPosition()); break;
	  case 4: m_messageTextField.setText("Syntax Error at "+compiler.getErrorPosition()); break;
	  case 5: m_messageTextField.setText("Unrecognized parameter at "+compiler.getErrorPosition()); break;
	  case 6: m_messageTextField.setText("Unused ORG definition at "+compiler.getErrorPosition()); break;
	  case 7: m_messageTextField.setText("String length out of range "+compiler.getErrorPosition()); break;
	  default: m_messageTextField.setText("Submit to developer this unknown error at "+compiler.getErrorPosition()); break;
	  }
	  if (compiler.getErrorCode()!=0) {
		  try {
            // The error position is used as a character offset into the text; an offset outside it
            // throws BadLocationException and leaves the selection as it was, but focus still
            // moves to the editor.
            int line=m_programTextArea.getLineOfOffset(compiler.getErrorPosition());
            m_programTextArea.select(m_programTextArea.getLineStartOffset(line), m_programTextArea.getLineEndOffset(line));
		  } catch(BadLocationException e) { }
		  m_programTextArea.requestFocusInWindow();
		  return false;
	  }
	  return true;
   }
   
   /**
    * Shows a save dialog and, on approval, sets both the source and the A20 target; on cancel the
    * targets keep their previous values, which may be null. The directory is remembered and
    * written to the properties file even when the dialog is cancelled.
    */
   public void chooseFiles() {
      JFileChooser chooser=new JFileChooser(m_currentDirectory);
      chooser.setDialogType(JFileChooser.SAVE_DIALOG);
      int returnVal=chooser.showSaveDialog(null);
      m_currentDirectory = chooser.getCurrentDirectory();
      String home = System.getProperty("user.home");
      if (home != null) {
    	 m_applicationProperties.setProperty("dds208.ladder.currentdirectory", m_currentDirectory.getAbsolutePath());
         try (FileOutputStream out=new FileOutputStream(new File(home, APPLICATION_PROPERTIES_FILENAME))) {
            m_applicationProperties.store(out, null);
         }
         catch (FileNotFoundException e) {}
         catch (IOException e) {}
      }
      if (returnVal==JFileChooser.APPROVE_OPTION) {
		 m_sourceFile=chooser.getSelectedFile();
		 // The A20 name replaces everything from the last dot in the full path: prog.lad becomes
		 // prog.A20, and a path with no dot at all, such as prog, becomes prog.A20.
		 int lastDot=m_sourceFile.getPath().lastIndexOf('.');
		 if (lastDot>=0)
		    a20File=new File(m_sourceFile.getPath().substring(0, lastDot)+".A20");
		 else a20File=new File(m_sourceFile.getPath()+".A20");
         filesLabel.setText("source: "+m_sourceFile.getName()+" - A20: "+a20File.getName());
      }
   }

   /**
    * Writes the editor text to the source file and the compiler's current A20 text to the A20
    * file, so it has to follow a successful compile(). It does nothing when no source file is set,
    * as after a cancelled chooser.
    */
   public void saveFiles() {
      // CRLF is set both as the JVM line separator and as the document's end-of-line property,
      // which JTextArea.write uses when turning newlines into line breaks in the file.
      System.setProperty("line.separator", "\r\n");
      m_programTextArea.getDocument().putProperty(DefaultEditorKit.EndOfLineStringProperty, "\r\n");
      if (m_sourceFile==null)
    	 return;
      try (FileWriter writer=new FileWriter(m_sourceFile)) {
         m_programTextArea.write(writer);
	  }
	  catch (IOException ex) {
		 m_messageTextField.setText("error writing "+m_sourceFile.getPath());
		 return;
	  }
      // The flag is cleared as soon as the source is written, so a later failure to open the A20
      // file still leaves the source counted as saved.
      m_sourceChanged=false;
	  PrintWriter fileWriter;
	  try {
		 fileWriter=new PrintWriter(new FileWriter(a20File));
	  }
	  catch (IOException ex) {
		 m_messageTextField.setText("error opening "+a20File.getPath());
		 return;
	  }
	  // PrintWriter does not throw on write errors, so only a failure to open the A20 file reaches
	  // the status field.
	  fileWriter.write(compiler.getA20());
	  fileWriter.close();
   }

   /**
    * Exits at once when nothing changed or the user declines to save. On yes it compiles first; if
    * that fails the method returns with the error line selected and the application keeps running,
    * otherwise it saves, asking for targets if needed, and exits.
    */
   public void exit() {
	  if (m_sourceChanged) {
	     if (JOptionPane.showConfirmDialog(this, "Source modified, save & compile?", "Source modified", JOptionPane.YES_NO_OPTION)==JOptionPane.YES_OPTION) {
		    if (compile()) {
		       if (m_sourceFile==null || a20File==null)
		    	  chooseFiles();
		       saveFiles();
		       System.exit(0);
		    }
	     }
         else System.exit(0);
	  }
	  else System.exit(0);
   }
   
   /**
    * Dispatches each menu item by comparing the event source with the stored item fields, so a new
    * item needs both a field and a branch here.
    */
   public void actionPerformed(ActionEvent e) {
      if (e.getSource()==loadSourceMenuItem) { // load source file
         JFileChooser chooser=new JFileChooser(m_currentDirectory);
         chooser.setDialogType(JFileChooser.OPEN_DIALOG);
         int returnVal=chooser.showOpenDialog(null);
         // As in chooseFiles, the directory is persisted whether or not a file was picked.
         m_currentDirectory = chooser.getCurrentDirectory();
         String homeDir = System.getProperty("user.home");
         if (homeDir != null) {
        	m_applicationProperties.setProperty("dds208.ladder.currentdirectory", m_currentDirectory.getAbsolutePath());
            try (FileOutputStream out=new FileOutputStream(new File(homeDir, APPLICATION_PROPERTIES_FILENAME))) {
               m_applicationProperties.store(out, null);
            }
            catch (FileNotFoundException ex) {}
            catch (IOException ex) {}
         }
         if (returnVal==JFileChooser.APPROVE_OPTION) {
        	File chosenFile=chooser.getSelectedFile();
            // Rejects directories and nonexistent paths typed into the dialog before any read.
            if (!chosenFile.isFile()) {
               m_messageTextField.setText(chosenFile.getPath()+" is not a valid file");
               return;
            }
            try (FileReader reader=new FileReader(chosenFile)) {
               // read installs a new document in the text area, so the change listener has to be
               // added to it again or later edits would not set the flag.
               m_programTextArea.read(reader, null);
               m_programTextArea.getDocument().addDocumentListener(m_sourceChangedListener);
            }
            catch (FileNotFoundException ex) {
               m_messageTextField.setText(chosenFile.getPath()+": file not found");
               return;
            }
            catch (IOException ex) {
               m_messageTextField.setText("errore reading "+chosenFile.getPath());
               return;
            }
            // The targets change only after a successful read, so a failed load keeps the previous
            // file names.
            m_sourceFile=chosenFile;
            int lastDot=m_sourceFile.getPath().lastIndexOf('.');
            if (lastDot>=0)
               a20File=new File(m_sourceFile.getPath().substring(0, lastDot)+".A20");
            else a20File=new File(m_sourceFile.getPath()+".A20");
            filesLabel.setText("source: "+m_sourceFile.getName()+" - A20: "+a20File.getName());
            // The freshly loaded file is unmodified, whatever edits came before it.
            m_sourceChanged=false;
            // Compiling right after a load refreshes the status field and the compiler's object
            // code, which the programming action uses when the source is unchanged.
            compile();
         }
      }
      else if (e.getSource()==m_saveMenuItem) { // save source and compile to A20
   	     // Save compiles first and writes nothing on a compile error; targets are requested only
   	     // when none are set yet.
   	     if (compile()) {
            if (m_sourceFile==null || a20File==null)
               chooseFiles();
            saveFiles();
         }
      }
      else if (e.getSource()==saveAsMenuItem) { // save as
	     // Save As always asks for new targets; if that chooser is cancelled, saveFiles writes to
	     // the previous targets, or writes nothing when there are none.
	     if (compile()) {
            chooseFiles();
            saveFiles();
	     }
      }
      else if (e.getSource()==m_programMenuItem) { // save & program
         // A modified source has to be saved and compiled before programming; declining the prompt
         // cancels the action.
         if (m_sourceChanged) {
        	if (JOptionPane.showConfirmDialog(null, "Occorre salvare e compilare il sorgente modificato, procedo?", "Salvare e compilare", JOptionPane.YES_NO_OPTION)==javax.swing.JOptionPane.NO_OPTION)
        	   return;
       	    if (compile()) {
              if (m_sourceFile==null || a20File==null)
            	chooseFiles();
              saveFiles();
            }
         }
		 // This checks the most recent compile, which is the one just run when the source was
		 // modified, or an earlier one such as the compile after loading.
		 if (compiler.getErrorCode()!=0)
		    return;
		 byte[] objectCode=compiler.getObjectCode();
		 if (objectCode.length<=0) {
      	    m_messageTextField.setText("No code to program");
      	    return;
		 }
         // One ProgramFrame is kept for the session: it is created with the code and the current
         // interface address the first time, and later calls replace its code and show it again.
         if (m_programFrame==null) {
        	m_programFrame=new ProgramFrame(objectCode);
        	m_programFrame.setNetworkInterfaceAddress(interfaceAddress);
         }
         else {
        	m_programFrame.setObjectCode(objectCode);
        	m_programFrame.setVisible(true);
         }
      }
      else if (e.getSource()==exitMenuItem) // exit
    	 exit();
      else if (e.getSource()==ipManagerMenuItem) { // IP manager
      	// The Board Manager window is built once around the shared manager panel and hidden rather
      	// than disposed on close, so reopening it reuses the same panel.
      	if (boardIPManagerFrame==null) {
      		boardIPManagerFrame=new JFrame("Board Manager");
      		boardIPManagerFrame.setLayout(new BorderLayout());
      		boardIPManagerFrame.add(managerPanel, BorderLayout.CENTER);
          	boardIPManagerFrame.validate();
          	boardIPManagerFrame.setSize(getPreferredSize());
          	boardIPManagerFrame.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
      	}
      	boardIPManagerFrame.setVisible(true);
      	boardIPManagerFrame.requestFocus();
      }
      else if (e.getSource()==aboutMenuItem) // about frame
			new AboutFrame("Ladder Environment", "Versione Ladder Environment: 2.4.2 del 30-01-2012\nVersione Firmware DDS208: AN20817 del 18/01/2012");
      else if (e.getSource()==m_ladderHelpMenuItem) // ladder help
			new HelpFrame("JLE.TXT");
      else if (e.getSource()==chooseInterfaceMenuItem) { // choose interface
		  // A null address leaves the current interface unchanged; otherwise the new address goes
		  // to the manager panel and, if it exists, the program frame.
		  InetAddress address=Utility.pickNetworkInterface(this, false).address;
		  if (address!=null) {
			 interfaceAddress=address;
			 if (m_programFrame!=null)
				m_programFrame.setNetworkInterfaceAddress(interfaceAddress);
			 managerPanel.setNetworkInterfaceAddress(interfaceAddress);
		  }
      }
      else if (e.getSource()==m_findReplaceMenuItem) { // find/replace
	     // The find/replace frame is created once around the editor text area; later calls only
	     // show it again.
	     if (findReplaceFrame==null)
	    	findReplaceFrame=new FindReplaceFrame(m_programTextArea);
	     else findReplaceFrame.setVisible(true);
	     // Opening find/replace marks the source modified whether or not any replacement is made.
	     m_sourceChanged=true;
      }
      else if (e.getSource()==m_embedBinaryMenuItem) // embed binary data into source file
    	 internal_embedBinaryFile();
   }
   
   /**
    * Reads a binary file and inserts it at the caret as DW rows of eight 16-bit values, each built
    * big-endian from a pair of bytes, then recompiles so the status field shows whether the new
    * rows are accepted.
    */
   private void internal_embedBinaryFile() {
      JFileChooser chooser=new JFileChooser(m_currentDirectory);
      chooser.setDialogType(JFileChooser.OPEN_DIALOG);
      int returnVal=chooser.showOpenDialog(null);
      m_currentDirectory = chooser.getCurrentDirectory();
      String homeDir = System.getProperty("user.home");
      if (homeDir != null) {
     	m_applicationProperties.setProperty("dds208.ladder.currentdirectory", m_currentDirectory.getAbsolutePath());
         try (FileOutputStream out=new FileOutputStream(new File(homeDir, APPLICATION_PROPERTIES_FILENAME))) {
            m_applicationProperties.store(out, null);
         }
         catch (FileNotFoundException e) {}
         catch (IOException e) {}
      }
      if (returnVal==JFileChooser.APPROVE_OPTION) {
     	File chosenFile=chooser.getSelectedFile();
         if (!chosenFile.isFile()) {
            m_messageTextField.setText(chosenFile.getPath()+" is not a valid file");
            return;
         }
         try (DataInputStream is=new DataInputStream(new FileInputStream(chosenFile))) {
        	// available() is checked before each byte, so a file whose length is not a multiple of
        	// 16 is padded with zeros: a 3-byte file 01 02 03 gives one row DW 258, 768, 0, 0, 0,
        	// 0, 0, 0, with a comma and space after the last value.
        	while (is.available()>0) {
        	   StringBuilder row=new StringBuilder("DW ");
        	   for (int i=0; i<8; i++) {
        		   int value=is.available()>0?is.readUnsignedByte():0;
        		   value<<=8;
        		   value+=is.available()>0?is.readUnsignedByte():0;
        		   row.append(value);
        		   row.append(", ");
        	   }
        	   row.append("\n");
        	   // Each row goes in at the current caret position, and each insert also reaches the
        	   // document listener.
        	   m_programTextArea.insert(row.toString(), m_programTextArea.getCaretPosition());
        	}
         }
         catch (FileNotFoundException ex) {
            m_messageTextField.setText(chosenFile.getPath()+": file not found");
            return;
         }
         catch (IOException ex) {
            m_messageTextField.setText(chosenFile.getPath()+": error reading from file");
            return;
         }
         m_sourceChanged=true;
         compile();
      }
   }
	
   public void windowActivated(WindowEvent e) { }
   public void windowClosed(WindowEvent e) { }
   /**
    * Closing the window goes through exit(), so it gets the same save prompt as the Exit menu
    * item.
    */
   public void windowClosing(WindowEvent e) {
	  exit();
   }
   public void windowDeactivated(WindowEvent e) { }
   public void windowDeiconified(WindowEvent e) { }
   public void windowIconified(WindowEvent e) { }
   public void windowOpened(WindowEvent e) { }
}
