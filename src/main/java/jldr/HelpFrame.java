/*
 * Opens a maximized, read-only window that shows a text file in a monospaced font, with scroll
 * bars and an Ok button that closes it. The window is made visible first and then filled line by
 * line. If the file cannot be opened, read or closed, the text is replaced by a message naming the
 * file.
 */
package jldr;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;

public class HelpFrame extends JFrame implements ActionListener
{
	private static final long serialVersionUID = 8549785669631935027L;

	private JButton okButton;
	
	/** definisce una finestra per mostrare un file in formato di testo
	 * 
	 * @param helpFileName  nome del file di testo da leggere e visualizzare
	 */
	public HelpFrame(String helpFileName)
	{
		super("Ladder help");

		Container cp=getContentPane();
		
		JTextArea helpTextArea=new JTextArea(10,80);
		helpTextArea.setFont(new Font("Courier",Font.PLAIN,14));
		helpTextArea.setEditable(false);
		
		okButton=new JButton("Ok");
		okButton.addActionListener(this);
		
		cp.setLayout(new BorderLayout());
		cp.add(new JScrollPane(helpTextArea,ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED),BorderLayout.CENTER);
		cp.add(okButton,BorderLayout.SOUTH);
		
		// Closing with the window's close button also disposes the frame, the same as Ok.
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		this.setSize(this.getPreferredSize());
		this.setExtendedState(MAXIMIZED_BOTH);
		this.setVisible(true);
		
		// leggo l'help file e modifico il testo della Help Text Area
		BufferedReader helpFileReader;
		
		try
		{
			helpFileReader=new BufferedReader(new FileReader(helpFileName));
		}
		catch (IOException ex)
		{
			helpTextArea.setText("error opening "+helpFileName);
			return;
		}
		
		try
		{
			// Reads while the reader reports ready, adding back the newline that readLine strips
			// from each line.
			while (helpFileReader.ready())
			{
				helpTextArea.append(helpFileReader.readLine()+"\n");
			}
		}
		catch (IOException ex)
		{
			helpTextArea.setText("errore reading "+helpFileName);
			return;
		}
		
		try
		{
			helpFileReader.close();
		}
		catch (IOException ex)
		{
			helpTextArea.setText("error closing "+helpFileName);
			return;
		}
		
		// Moves the caret to the start so the view shows the top of the file after the appends.
		helpTextArea.setCaretPosition(0);
	}
	
	public void actionPerformed(ActionEvent e)
	{
		if (e.getSource()==okButton)
		{
			setVisible(false);
			dispose();
		}
	}
}
