/*
 * Builds and shows, all from the constructor, a window with the name in bold above a read-only
 * text and an Ok button that disposes it.
 */
package garmeto.misc;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextArea;

/**
 * Shows the application name and a text, such as its versions, until Ok is pressed.
 */
public class AboutFrame extends JFrame implements ActionListener
{
	private static final long serialVersionUID = 4473512937364122818L;

	private JButton okButton;

	public AboutFrame(String applicationName, String text)
	{
		super("About "+applicationName);

		Container cp=getContentPane();

		JLabel nameLabel=new JLabel(applicationName,JLabel.CENTER);
		nameLabel.setFont(new Font("Dialog",Font.BOLD,18));

		JTextArea textArea=new JTextArea(text);
		textArea.setFont(new Font("Courier",Font.PLAIN,14));
		textArea.setEditable(false);

		okButton=new JButton("Ok");
		okButton.addActionListener(this);

		cp.setLayout(new BorderLayout());
		cp.add(nameLabel,BorderLayout.NORTH);
		cp.add(textArea,BorderLayout.CENTER);
		cp.add(okButton,BorderLayout.SOUTH);

		// Closing from the title bar disposes the frame, the same as pressing Ok.
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		// pack runs before setLocationRelativeTo so that centering on the screen uses the final
		// size.
		pack();
		setLocationRelativeTo(null);
		// The constructor shows the frame itself, so callers only need to create it.
		setVisible(true);
	}

	public void actionPerformed(ActionEvent e)
	{
		if (e.getSource()==okButton)
			dispose();
	}
}
